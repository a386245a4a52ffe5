/*
 * Gathers shared compile-time constants in one place: link and connection type codes, protocol
 * version strings, media type codes, response keys, version thresholds and encryption mode flags.
 * Every field is a static final primitive or String, so Java copies its value into each class that
 * refers to it; after changing a value, recompile those classes too.
 */
package com.hpplay.sdk.source.common.global;

public class Constant {

    /**
     * Link type codes skip 2. LINK_TYPE_NONE is a negative value kept far from the positive codes
     * so it cannot clash with them.
     */
    public static final int LINK_TYPE_LELINK = 1;
    public static final int LINK_TYPE_DLNA = 3;
    public static final int LINK_TYPE_PUBLIC = 4;
    public static final int LINK_TYPE_NEW_LELINK = 5;
    public static final int LINK_TYPE_NONE = -2500;
    /**
     * The protocol versions are Strings, not numbers, so "3.1" and "3.10" count as different
     * values.
     */
    public static final String AUTH_PROTOCOL_VER = "3.1";
    public static final String AD_PROTOCOL_VER = "3.0";
    public static final String DATAREPORT_PROTOCOL_VER = "2.1";
    public static final String VER_3RD_MONITOR_PROTOCOL = "1.0";
    public static final String QRCODE_PARESER_PROTOCOL = "2.0";
    public static final String KEY_CT = "XXXXXXXX";
    /**
     * The media type codes run from 101 to 104, so they do not overlap the small link or create
     * type codes.
     */
    public static final int MIME_TYPE_AUDIO = 101;
    public static final int MIME_TYPE_VIDEO = 102;
    public static final int MIME_TYPE_PICTURE = 103;
    public static final int MIME_TYPE_PPT = 104;
    public static final String KEY_STATUS = "status";
    public static final String KEY_DATA = "data";
    public static final String KEY_MSG = "msg";
    public static final String VALUE_SUCCESS = "success";
    public static final int CONNECT_TYPE_TCP = 0;
    public static final int CONNECT_TYPE_HTTP = 1;
    /**
     * The auth results are -1 and 1, with no constant for 0.
     */
    public static final int AUTH_ERROR = -1;
    public static final int AUTH_SUCCESS = 1;
    /**
     * The create types are numbered 1 through 6 in a row.
     */
    public static final int CREATE_TYPE_BROADCAST = 1;
    public static final int CREATE_TYPE_QRCODE = 2;
    public static final int CREATE_TYPE_LOCAL_CACHE = 3;
    public static final int CREATE_TYPE_REMOTE_CACHE = 4;
    public static final int CREATE_TYPE_PIN_CODE = 5;
    public static final int CREATE_TYPE_CONFERENCE = 6;
    public static final String KEY_SESSION_ID = "key_session_id";

    public static final String DEBUG_FILE_NAME = "lebo_debug";
    /**
     * 支持低接收端apk最低版本号
     */
    public static final String SUPPORT_LOW_RECEIVER_APK_VERSION_NUM = "5.0";
    /**
     * This value is the two characters "3." only, a prefix rather than a full version number.
     */
    public static final String SUPPORT_LOW_RECEIVER_APK_VERSION_NUM_1 = "3.";
    /**
     * 支持新的乐联协议最低版本号
     */
    public static final String SUPPORT_NEW_LELINK_PROTOCOL_VERSION_NUM = "5.5";

    /**
     * 海信版本号
     */
    public static final String SUPPORT_HAISENSE_VERSION_NUM = "5.3.2.9";
    /**
     * 当贝版本号
     */
    public static final String SUPPORT_DANGBEI_APP_VERSION_NUM1 = "5.0.1.6";
    public static final String SUPPORT_DANGBEI_APP_VERSION_NUM2 = "5.2.1.1";
    /**
     * 鸾鸟拉起新协议的起始版本
     */
    public static final char PHOENIX_START_VERSION_NUM = '6';

    public static final String NEW_LELINK_TEST_VV = "1";
    public static final String NEW_LELINK_VV = "2";

    public static final String SOURCE_TYPE_ANDROID = "100";


    /**
     * 0--正常协议包（不加密）
     */
    public static final String CONNCTION_NORMAL = "0";
    /**
     * 1--使用ed25519加密的协议
     */
    public static final String CONNCTION_ENCRYPT_ED25519 = "1";

    /**
     * 2--使用投屏验证码加密
     */
    public static final String CONNCTION_ENCRYPT_SCREENCODE = "2";
    /**
     * 0--不加密
     */
    public static final String ENCRYPT_NORMAL = "0";
    /**
     * 1--固定加密秘钥
     */
    public static final String ENCRYPT_FIXED_CODE = "1";
    /**
     * 2--随机加密秘钥
     */
    public static final String ENCRYPT_RANDOM_CODE = "2";

    /**
     * The value keeps the header name's trailing colon.
     */
    public static final String CONTENT_LENGTH = "Content-Length:";

    public static final String KEY_IS_SYSTEM_APP = "is_system_app";

    public static final String SIGN_OAID = "oaid_";

}
