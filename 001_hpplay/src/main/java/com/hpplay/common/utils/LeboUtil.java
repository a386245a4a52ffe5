/*
 * Derives device identifiers from device material plus the package name, and wakes another
 * package's component. The UID methods uppercase the concatenated material, take its MD5 through
 * md5EncryData16, uppercase that, then fold it to an int with fnvHash or parse it to a long with
 * parseMd5L16ToLong. The newer getCUid pair prefixes CUT_ANDROID and takes its material from
 * getCUidMaterial's fallback chain. The HID methods put a one-character source flag before an MD5
 * of the chosen identifier. wu first tries to start a service and can fall back to a
 * package-scoped broadcast.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 读取UID组装HID相关的工具类
 */
public class LeboUtil {
    private static final String TAG = "LeboUtil";
    private static final String CUT_ANDROID = "1";
    /**
     * Flag characters placed first in an HID to record which identifier its digest was computed
     * from.
     */
    private static final String SIGN_NORMAL = "0";
    private static final String SIGN_MAC = "1";
    private static final String SIGN_IMEI = "2";
    private static final String SIGN_OAID = "6";
    private static final String SIGN_ANDROIDID = "7";

    /**
     * Returns -1 for a null context; otherwise hashes the colon-free MAC plus the package name, so
     * the same device and package always give the same value.
     */
    public static int getUid(Context mContext) {
        if (null == mContext) {
            return -1;
        }
        // 4字节的uid，来自mac地址、包名的字符串之和，进行数字签名；
        int uid = EncryptUtil.fnvHash(EncryptUtil.md5EncryData16((DeviceUtil.getMacNoneColon(mContext)
                + mContext.getPackageName()).toUpperCase()).toUpperCase());
        LeLog.i(TAG, "getUid  uid:" + uid);
        return uid;
    }

    /**
     * Same pipeline as getUid with the CPU serial appended, but the digest is parsed to a long
     * instead of FNV-hashed.
     */
    public static long getUid64(Context mContext) {
        if (null == mContext) {
            return -1;
        }
        long uid = EncryptUtil.parseMd5L16ToLong(EncryptUtil.md5EncryData16((DeviceUtil.getMacNoneColon(mContext)
                + mContext.getPackageName() + DeviceUtil.getCPUSerial()).toUpperCase()).toUpperCase());
        LeLog.i(TAG, "getUid64  uid:" + uid);
        return uid;
    }

	/*****************以下代码是UID新算法 ***/

    /**
     * 新UID算法，32位
     */
    public static int getCUid(Context mContext) {
        if (null == mContext) {
            return -1;
        }
        // 4字节的uid，来自设备材料、包名的字符串之和，进行数字签名；
        int uid = EncryptUtil.fnvHash(EncryptUtil.md5EncryData16((CUT_ANDROID + getCUidMaterial(mContext)
                + mContext.getPackageName()).toUpperCase()).toUpperCase());
        return uid;
    }

    /**
     * 新UID算法，64位
     */
    public static long getCUid64(Context mContext) {
        // Uses the same material and digest as getCUid; this one parses the digest to a long
        // rather than FNV-hashing it.
        long uid = EncryptUtil.parseMd5L16ToLong(EncryptUtil.md5EncryData16((CUT_ANDROID + getCUidMaterial(mContext)
                + mContext.getPackageName()).toUpperCase()).toUpperCase());
        return uid;
    }

    /**
     * 新UID算法材料获取规则
     */
    private static String getCUidMaterial(Context mContext) {

        StringBuilder uidMaterialSB = new StringBuilder();
        uidMaterialSB.delete(0, uidMaterialSB.length());

        // Any exception from these lookups ends the chain with the builder still empty, so the MAC
        // fallback below runs; for example, if getIMEI throws, AndroidID is never tried.
        try {
            //1.优先取OAID
            if (!TextUtils.isEmpty(DeviceUtil.getOAID(mContext))) {
                uidMaterialSB.append(DeviceUtil.getOAID(mContext));
            } else if (!TextUtils.isEmpty(DeviceUtil.getIMEI(mContext))) { //2.OAID不存在，取IMEI
                uidMaterialSB.append(DeviceUtil.getIMEI(mContext));
            } else if (!TextUtils.isEmpty(DeviceUtil.getAndroidID(mContext))) { //3.IMEI不存在，取AndroidID
                uidMaterialSB.append(DeviceUtil.getAndroidID(mContext));
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }

        // Only the MAC fallback is normalised to 16 characters; an OAID, IMEI or AndroidID is used
        // at whatever length it has.
        if (TextUtils.isEmpty(uidMaterialSB.toString())) {

            //4.AndroidID不存在，取MAC
            uidMaterialSB.append(DeviceUtil.getMacNoneColon(mContext));

            if (TextUtils.isEmpty(uidMaterialSB.toString())) {

                //5.MAC不存在，填充0000000000000000为设备材料
                uidMaterialSB.append("0000000000000000");

            } else {
                // A 12-character MAC gets four '0's appended; a value of 16 or more is cut to 16,
                // which changes nothing at exactly 16.
                int paddingLen = 16 - uidMaterialSB.length();
                if (paddingLen > 0) {
                    //6.长度不足16位，往后补零
                    for (int i = 0; i < paddingLen; i++) {
                        uidMaterialSB.append("0");
                    }
                } else {
                    uidMaterialSB.setLength(16);
                }
            }
        }

        return uidMaterialSB.toString();
    }

    /**
     * HID算法
     *
     * @note HID 首字节为产生 HID 标识符, 详见上面标识位定义, 其余 32 字节为 mac 地址的 md5 校验值
     */
    public static String getHID(Context mContext) {

        String data = DeviceUtil.getMacNoneColon(mContext);
        String ret;
        // An empty MAC or twelve zeros counts as absent and yields SIGN_NORMAL with the digest of
        // sixteen zeros, so every such device gets the same HID.
        if (!TextUtils.isEmpty(data) && !data.equals("000000000000")) {
            String md51 = EncryptUtil.md5EncryData(data.toUpperCase());
            ret = SIGN_MAC + md51.toUpperCase();
        } else {
            String md52 = EncryptUtil.md5EncryData("0000000000000000");
            ret = SIGN_NORMAL + md52.toUpperCase();
        }
        LeLog.i(TAG, "getHID hid: " + ret);
        return ret;
    }

    /**
     * 按优先级获取不同唯一标识作为源硬件id
     */
    public static String getSourceHID(Context mContext) {

        String hid = "";

        //1.优先取OAID
        if (!TextUtils.isEmpty(DeviceUtil.getOAID(mContext))) {
            // OAID takes priority; here and in the AndroidID branch the digest is not uppercased,
            // unlike the IMEI branch and getHID.
            String data = DeviceUtil.getOAID(mContext);
            hid = SIGN_OAID + EncryptUtil.md5EncryData(data.toUpperCase());
            return hid;
        }

        //2.OAID不存在，取IMEI
        String imei = null;
        // Only the IMEI lookup is guarded; an exception from it is logged and treated as having no
        // IMEI.
        try {
            imei = DeviceUtil.getIMEI(mContext);
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }

        if (!TextUtils.isEmpty(imei)) {
            String md51 = EncryptUtil.md5EncryData(imei.toUpperCase());
            hid = SIGN_IMEI + md51.toUpperCase();
            return hid;
        }

        //3.IMEI不存在，取AndroidID
        if (!TextUtils.isEmpty(DeviceUtil.getAndroidID(mContext))) {
            String AndroidID = DeviceUtil.getAndroidID(mContext);
            hid = SIGN_ANDROIDID + EncryptUtil.md5EncryData(AndroidID.toUpperCase());
            return hid;
        }

        //4.AndroidID不存在，依旧取MAC拼接值
        hid = getHID(mContext);
        return hid;
    }

    /**
     * Sends the broadcast whenever tryStartService returns false.
     */
    public static void wu(Context context, String packageName, String serviceName,
                          String customServiceAction, String customBroadcastAction) {
        boolean r = tryStartService(context, packageName, customServiceAction, serviceName);
        LeLog.i(TAG, "wu r:" + r);
        if (!r) {
            sendPackageBroadcast(context, packageName, customBroadcastAction);
        }
    }

    private static boolean tryStartService(Context context, String packageName, String action, String serviceName) {
        try {
            // A running service returns true and nothing is started; otherwise a start is
            // attempted only when the action is non-empty.
            boolean r = AppUtil.isServiceRunning(context, serviceName);
            if (r) {
                return r;
            } else if (!TextUtils.isEmpty(action)) {
                Intent intent = new Intent(action);
                intent.setPackage(packageName);
                try {
                    context.startService(intent);
                } catch (Exception e) {
                    LeLog.w(TAG, "wks 1");
                }
                // r is false on this path, so even a successful startService leads wu to send the
                // broadcast too.
                return r;
            } else {
                LeLog.i(TAG, "wks ignore");
                return false;
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);

            return false;
        }
    }

    private static void sendPackageBroadcast(Context context, String packageName, String action) {
        // An empty action sends nothing; otherwise the intent is limited to packageName and passed
        // to ComponentTrigger.
        if (TextUtils.isEmpty(action)) {
            LeLog.i(TAG, "wkb ignore");

        } else {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            ComponentTrigger.sendBroadcast(context, intent);
        }
    }
}
