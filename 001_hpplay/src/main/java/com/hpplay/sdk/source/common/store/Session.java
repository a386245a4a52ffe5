package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeboUtil;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.common.cloud.ThirdDataReport;

/**
 * What the SDK knows of this app and this phone: the app's key, the licence check's answer (tid,
 * token), device identifiers and settings made through setOption.
 */
public class Session {
    private static final Session sInstance = new Session();
    private Context context;
    public String appKey;
    public String appSecret;
    public String appVersion;
    /**
     * The app's own user id.
     */
    public String tUid;
    /**
     * Replaces the phone's MAC when set (hidden and manufacture modes).
     */
    public String mac;
    public String tid;
    public String token;
    public String department;
    public String jobNumber;
    public boolean isFilter501Version;
    public ContextPath contextPath;
    private ILogCallback logCallback;
    private String pushUri;
    private final ThirdDataReport thirdDataReport = new ThirdDataReport();

    public static void initSession(Context context) {
        sInstance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sInstance.contextPath = ContextPath.getInstance(sInstance.context, 0);
    }

    public static Session getInstance() {
        return sInstance;
    }

    public String getIMEI() {
        return context == null ? "" : DeviceUtil.getIMEI(context);
    }

    public String getUID() {
        return context == null ? "" : String.valueOf(LeboUtil.getUid(context));
    }

    public String getHID() {
        return context == null ? "" : LeboUtil.getHID(context);
    }

    public String getMac() {
        if (!TextUtils.isEmpty(mac) || context == null) {
            return mac;
        }
        return DeviceUtil.getMac(context);
    }

    /**
     * The id of the item pushed last.
     */
    public String getPushUri() {
        return pushUri;
    }

    public void setPushUri(String pushUri) {
        this.pushUri = pushUri;
    }

    public ThirdDataReport get3rdDataReport() {
        return thirdDataReport;
    }

    public ILogCallback getLogCallback() {
        return logCallback;
    }

    public void setLogCallback(ILogCallback logCallback) {
        this.logCallback = logCallback;
    }
}
