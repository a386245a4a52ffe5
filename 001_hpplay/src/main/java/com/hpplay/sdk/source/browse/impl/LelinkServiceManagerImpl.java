/*
 * Implements the sender-side service manager that ties together device discovery, cloud
 * authentication, pin-code parsing and network-change handling. The constructor switches to the
 * application context, creates a BrowserManager unless mirror mode is set, and registers a
 * receiver for Wi-Fi and connectivity broadcasts. setLelinkSetting must then be called to fill the
 * shared Session and start authentication. Auth callbacks write authSuccess, firstBoot and
 * authErrorCode, which browse, addPinCodeServiceInfo and the network receiver read to decide
 * whether to retry auth or start the RelationHandler. Integer codes given to setOption and
 * performAction are dispatched to private handlers, and release tears everything down.
 */
package com.hpplay.sdk.source.browse.impl;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.common.utils.ThreadUtil;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IConferenceFuzzyMatchingPinCodeListener;
import com.hpplay.sdk.source.browse.api.ILelinkServiceManager;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.handler.InteractHandler;
import com.hpplay.sdk.source.browse.option.OptionNames;
import com.hpplay.sdk.source.browse.pincode.PinCodeParser;
import com.hpplay.sdk.source.browse.pincode.PinCodeRequest;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LelinkServiceManagerImpl implements ILelinkServiceManager {

    /**
     * Compared case-insensitively with the host app's package name in browse. Any other host in
     * normal mode has its scan type forced to 0 unless a debug file exists.
     */
    private static final String happyCastPackage = "com.hpplay.happycast";

    private static final String logTag = "LelinkServiceManagerImpl";
    /**
     * Stays true until the first auth callback of either kind arrives. While it is true, the
     * network receiver does not retry authentication.
     */
    private boolean firstBoot = true;
    /**
     * Starts at -100 and holds the code from the last failed auth. The value 402 stops browse from
     * retrying auth and makes the network receiver ignore every broadcast.
     */
    private int authErrorCode = -100;
    private Context context;
    private BrowserManager browserManager;
    /**
     * Set to 0 in the constructor and only read by log lines.
     */
    private int buildOption;
    /**
     * Created lazily on its own HandlerThread. It is null in mirror mode, before an IMEI is known
     * and after releaseRelationHandler.
     */
    private RelationHandler relationHandler;
    /**
     * Set through option 65540 and attached to each new AuthSDK in initAuth, so it only hears auth
     * runs started after it was set.
     */
    private AuthListener authListener;
    private boolean authSuccess;
    private boolean browsing = false;
    /**
     * Shared by addPinCodeServiceInfo and options 1048611 and 1048612. It is created on first use
     * by getPinCodeParser, so each caller replaces the result listener on the same instance.
     */
    private PinCodeParser pinCodeParser;
    private IConferenceFuzzyMatchingPinCodeListener fuzzyMatchingListener;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Replaced by setInteractListener only when it is null or already stopped.
     */
    private InteractHandler interactHandler;

    /**
     * The context must be assigned before initBrowserManager and registerNetworkReceiver, since
     * both use it. Keeping the application context means the registered receiver and managers do
     * not hold on to an Activity.
     */
    public LelinkServiceManagerImpl(Context context) {
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        buildOption = 0;
        initBrowserManager();
        registerNetworkReceiver();
        // Manufacture mode also makes setLelinkSetting overwrite the session MAC.
        if (DeviceConfig.isManufactureMode()) {
            HapplayUtils.initManufacture(this.context);
        }
    }

    @Override
    public void setDebug(boolean debug) {
        if (debug) {
            LeLog.enableAllTrace();
        } else {
            LeLog.enableTrace(true);
        }
    }

    /**
     * 设置 appKey、appSecret 等参数并初始化认证
     */
    @Override
    public void setLelinkSetting(LelinkSetting lelinkSetting) {
        // Runs before validateSetting, so these device identifiers change even when the setting is
        // then rejected. Digest mode replaces DeviceUtil's MAC with its md5 digest, and does the
        // same to the IMEI only when one is present. Hidden and manufacture modes write a fixed
        // MAC string into the Session instead.
        if (DeviceConfig.isMacDigestMode()) {
            String MAC = HapplayUtils.getMac();
            LeLog.d("LelinkSetting", MAC + "    md5Digest  " + HapplayUtils.md5Digest(MAC));
            DeviceUtil.setMac(HapplayUtils.md5Digest(MAC));
            if (!TextUtils.isEmpty(DeviceUtil.getIMEI(context))) {
                DeviceUtil.setIMEI(HapplayUtils.md5Digest(DeviceUtil.getIMEI(context)));
            }
        } else if (DeviceConfig.isMacHiddenMode() || DeviceConfig.isManufactureMode()) {
            Session.getInstance().mac = "00:00:00:00:00:00";
        }
        // Throws before any Session field is written, so a bad setting leaves the earlier session
        // values as they were.
        validateSetting(lelinkSetting);
        initSessionFromSetting(lelinkSetting);
    }

    /**
     * Rejects only a null setting or an empty appKey or appSecret. appVersion and userId are not
     * checked.
     */
    private void validateSetting(LelinkSetting lelinkSetting) {
        if (null == lelinkSetting) {
            throw new IllegalArgumentException("LelinkSetting can't be null");
        }
        if (TextUtils.isEmpty(lelinkSetting.getAppKey())) {
            throw new IllegalArgumentException("Appkey can't be empty");
        }
        if (TextUtils.isEmpty(lelinkSetting.getAppSecret())) {
            throw new IllegalArgumentException("AppSecret can't be empty");
        }
    }

    /**
     * Preference and Session must be initialized before the Session.getInstance() fields are
     * written. An empty userId keeps whatever tUid the session already had.
     */
    private void initSessionFromSetting(LelinkSetting lelinkSetting) {
        String appkey = lelinkSetting.getAppKey();
        Logger.info(logTag, "SourceSDK appkey:" + appkey + " version:" + "3.18.55-2020-02-28-15-59" + " commitId:" + "d1e8a81" + " buildOption:" + buildOption);
        Logger.info(logTag, "DeviceInfo: model:" + Build.MODEL + " androidVersion:" + Build.VERSION.RELEASE);
        Preference.initPreference(context);
        Session.initSession(context);
        Session.getInstance().appKey = lelinkSetting.getAppKey();
        Session.getInstance().appSecret = lelinkSetting.getAppSecret();
        Session.getInstance().appVersion = lelinkSetting.getAppVersion();
        if (TextUtils.isEmpty(lelinkSetting.getUserId())) {
            Logger.debug(logTag, "tUid is empty");
        } else {
            Session.getInstance().tUid = lelinkSetting.getUserId();
        }

        SourceDataReport.initDataReport(context);
        // Auth runs here with startRelation true, so a success, or a failure with a cached token,
        // starts the relation handler if it exists by the time the callback fires.
        initAuth(lelinkSetting.getAppKey(), lelinkSetting.getAppSecret(), lelinkSetting.getAppVersion(), true);
        //已有imei时，主动初始化关联处理
        if (!TextUtils.isEmpty(Session.getInstance().getIMEI())) {
            Logger.info(logTag, "initDatas has imei");
            initRelationHandler();
        }
    }


    /**
     * In mirror mode browserManager stays null. Every browse-related method then skips its work,
     * and getLelinkServiceInfos returns null.
     */
    private void initBrowserManager() {
        if (DeviceConfig.isMirrorMode()) {
            Logger.warn(logTag, "initBrowserManager failed buildOption:" + buildOption);
            return;
        }
        browserManager = new BrowserManager(context);
    }

    /**
     * 初始化认证，认证结束后按需启动关联处理
     */
    private void initAuth(String appkey, String appsecret, String appVersion, final boolean startRelation) {
        AuthSDK authSDK = new AuthSDK(context);
        authSDK.addAuthListener(authListener);
        authSDK.init(appkey, appsecret, appVersion);
        authSDK.addAuthListener(new AuthListener() {
            @Override
            public void onAuthSuccess(String tid, String token) {
                Logger.debug(logTag, "initAuth onAuthSuccess");
                firstBoot = false;
                authSuccess = true;
                if (null != browserManager) {
                    browserManager.pause();
                }
                if (null != relationHandler && startRelation) {
                    relationHandler.start();
                }
            }

            @Override
            public void onAuthFailed(int errorCode) {
                Logger.debug(logTag, "initAuth onAuthFailed");
                firstBoot = false;
                authSuccess = false;
                authErrorCode = errorCode;
                if (authErrorCode == 402) {
                    return;
                }
                String tid = Session.getInstance().tid;
                String token = Session.getInstance().token;
                Logger.debug(logTag, "onAuthFailed tid:" + tid + " hasToken:" + !TextUtils.isEmpty(token));
                if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(token)) {
                    if (null != browserManager) {
                        browserManager.pause();
                    }
                    // For retry runs (startRelation false) that have a cached token, the relation
                    // handler is released rather than started. browse restarts it on the next scan
                    // only if it still exists.
                    if (null != relationHandler && startRelation) {
                        relationHandler.start();
                    } else {
                        releaseRelationHandler();
                    }
                }
            }
        });
    }

    /**
     * Does nothing in mirror mode or when a handler already exists, so repeated calls from the
     * receiver create at most one. The HandlerThread's looper runs the handler's messages off the
     * main thread.
     */
    private void initRelationHandler() {
        if (DeviceConfig.isMirrorMode()) {
            Logger.warn(logTag, "initLelinkRelationHandler mirror mode,ignore");
            return;
        }
        Logger.debug(logTag, "initLelinkRelationHandler");
        if (null != relationHandler) {
            Logger.debug(logTag, "lelinkRelationHandler is initiate");
            return;
        }
        HandlerThread handlerThread = new HandlerThread("LelinkRelationHandler");
        handlerThread.start();
        relationHandler = new RelationHandler(context, handlerThread.getLooper());
    }

    /**
     * Registers only when no receiver is held. Teardown sets the field back to null so
     * unregisterReceiver is never called twice.
     */
    private void registerNetworkReceiver() {
        if (null == networkReceiver) {
            networkReceiver = new NetworkChangeReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(networkReceiver, intentFilter);
        }
    }

    /**
     * 设置扫描结果监听
     */
    @Override
    public void setOnBrowseListener(IBrowseListener listener) {
        // The listener is dropped without notice when there is no browser manager, for example in
        // mirror mode or after release.
        if (browserManager != null) {
            browserManager.setBrowseListener(listener);
        }
    }

    /**
     * 开始扫描
     */
    @Override
    public void browse(int type) {
        // Mirror mode returns before browsing is set or auth is retried.
        if (DeviceConfig.isMirrorMode()) {
            Logger.warn(logTag, "browse mirror mode,ignore");
            return;
        }
        // Reads contextPath from the Session filled by setLelinkSetting. For hosts other than
        // happyCastPackage in normal mode, a missing debug file turns any requested type into 0.
        if (!(happyCastPackage.equalsIgnoreCase(context.getPackageName())) && isNormalMode()) {
            File debugFile = new File(ContextPath.jointPath(Session.getInstance().contextPath.getPath("sdcard_hpplay"), "lebo_debug"));
            if (!debugFile.exists()) {
                type = 0;
            }
        }
        browsing = true;
        Logger.info(logTag, "browse isAuthSuccess:" + authSuccess);
        // Retries auth with startRelation false unless the last failure code was 402. A retry
        // started from here therefore never starts the relation handler itself.
        if (!authSuccess && authErrorCode != 402) {
            Logger.info(logTag, "retry initAuth");
            initAuth(Session.getInstance().appKey, Session.getInstance().appSecret, Session.getInstance().appVersion, false);
        }
        // The relation work is stopped and restarted with this manager, so each scan begins a
        // fresh relation pass that can reach getBrowserManager.
        if (relationHandler != null) {
            relationHandler.stopRelation();
            relationHandler.startWithManager(this);
        }
        if (null != browserManager) {
            browserManager.startBrowse(type);
        } else {
            Logger.warn(logTag, "browse BrowserManager is null");
        }
    }

    /**
     * True only when none of the eight DeviceConfig modes checked here is active. Mirror mode is
     * not one of them.
     */
    private boolean isNormalMode() {
        if (!DeviceConfig.isMacHiddenMode() && !DeviceConfig.isPartnerMode() && !DeviceConfig.isManufactureMode() && !DeviceConfig.isMacDigestMode() && !DeviceConfig.isPresetMode() && !DeviceConfig.isLicensedMode() && !DeviceConfig.isCustomMode() && !DeviceConfig.isPrivateMode()) {
            return true;
        }
        return false;
    }

    /**
     * 停止扫描
     */
    @Override
    public void stopBrowse() {
        browsing = false;
        if (browserManager != null) {
            browserManager.stopBrowse();
        }
    }

    @Override
    public void onBrowseListGone() {
        // Asks the browser manager to report its scan result when the host's device list is no
        // longer shown.
        if (browserManager != null) {
            browserManager.reportBrowseResult();
        }
    }

    @Override
    public void onPushButtonClick() {
        SourceDataReport.getInstance().onPushButtonClick(ChannelOptions.getChannel(), Session.getInstance().appVersion);
    }

    @Override
    public void addQRServiceInfo(String QRCodeResult, IParceResultListener listener) {
        if (browserManager != null) {
            browserManager.addQrCodeService(QRCodeResult, listener);
        }
    }

    @Override
    public void addPinCodeServiceInfo(String pinCode, IParceResultListener listener) {
        // DeviceConfig.isAuthAllowed decides from the current authSuccess. When refused, the
        // listener gets result code 3 with null data and no request is parsed.
        if (DeviceConfig.isAuthAllowed(authSuccess)) {
            pinCodeParser = getPinCodeParser();
            pinCodeParser.setParceResultListener(listener);
            pinCodeParser.parse(new PinCodeRequest(pinCode));
        } else {
            if (listener != null) {
                listener.onParceResult(3, null);
            }
            Logger.info(logTag, "addPinCodeServiceInfo auth failed");
        }
    }

    private PinCodeParser getPinCodeParser() {
        if (null == pinCodeParser) {
            pinCodeParser = new PinCodeParser(context);
        }
        return pinCodeParser;
    }

    @Override
    public void removeLocalServiceInfo(LelinkServiceInfo info) {
    }

    @Override
    public void deleteRemoteServiceInfo(LelinkServiceInfo... lelinkServices) {
        if (browserManager != null) {
            browserManager.deleteServices(lelinkServices);
        }
    }

    @Override
    public List<LelinkServiceInfo> getLelinkServiceInfos() {
        // Returns null, not an empty list, when there is no browser manager.
        if (browserManager == null) {
            return null;
        }
        return browserManager.getOnlineInfos();
    }

    @Override
    public Object getOption(int type, Object... values) {
        Logger.info(logTag, "getOption option: " + OptionNames.nameOf(type));
        switch (type) {
            default:
                break;
        }
        return null;
    }

    @Override
    public Object setOption(int type, Object... values) {
        Logger.info(logTag, "setOption option: " + OptionNames.nameOf(type));
        // Null or empty values return 0 before dispatch, so each handler can read values[0]
        // without a length check. Codes with no case return null. Example: setOption(65540,
        // listener) goes to setAuthListener and returns 1.
        if (values == null || values.length <= 0) {
            Logger.warn(logTag, "setOption invalid values");
            return 0;
        }
        switch (type) {
            case 65540:
                return setAuthListener(values);
            case 1048593:
                return setConferenceServerUrl(values);
            case 1048594:
                return setStaffInfo(values);
            case 65541:
                return setFilterTv501Ver(values);
            case 1048611:
                return setFuzzyMatchingListener(values);
            case 1048612:
                return addPinCodeParseInfo(values);
            case 1048615:
                return setLogCallback(values);
            case 65539:
                return setInteractListener(values);
            case 65543:
                // Code 65543 tears down the same parts as release but does not log out of
                // SourceDataReport. Afterwards browserManager is null, so browse only logs a
                // warning.
                if (null != browserManager) {
                    browserManager.destroy();
                    browserManager = null;
                }
                if (interactHandler != null) {
                    interactHandler.release();
                }
                releaseRelationHandler();
                if (null != networkReceiver) {
                    context.unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public Object performAction(int action, Object... values) {
        // Only action 393217 is handled. Any other code returns null.
        switch (action) {
            case 393217:
                return deleteLocalServiceInfo(values);
        }
        return null;
    }

    /**
     * Returns 1 when the first value is a LelinkServiceInfo and 0 for null, empty or mistyped
     * values.
     */
    private int deleteLocalServiceInfo(Object[] values) {
        Logger.debug(logTag, "deleteLocalServiceInfo");
        if (null != values && values.length >= 1) {
            Object value0 = values[0];
            if (value0 instanceof LelinkServiceInfo) {
                return 1;
            }
        }
        Logger.warn(logTag, "deleteLocalServiceInfo invalid values");
        return 0;
    }

    /**
     * Expects the listener in values[0] and the service list in values[1]. A single value or a
     * wrong type throws inside the try and ends as 0. While the current handler is still running
     * it is kept, and the call returns 0.
     */
    private int setInteractListener(Object[] values) {
        try {
            IAPICallbackListener listener = (IAPICallbackListener) values[0];
            List<LelinkServiceInfo> lelinkServiceInfoList = (List<LelinkServiceInfo>) values[1];
            if (listener != null && lelinkServiceInfoList != null
                    && (interactHandler == null || interactHandler.isStopped())) {
                interactHandler = new InteractHandler(listener, lelinkServiceInfoList);
                interactHandler.start();
                return 1;
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        Logger.warn(logTag, "setInteractListener values is Invalid");
        return 0;
    }

    /**
     * A null value returns 1 but leaves any earlier listener in place. Only auth runs started
     * later will see the new listener.
     */
    private int setAuthListener(Object[] values) {
        Logger.info(logTag, "setAuthListener: " + values[0]);
        Object value0 = values[0];
        if (value0 == null) {
            return 1;
        }
        if (value0 instanceof AuthListener) {
            this.authListener = (AuthListener) value0;
            return 1;
        }
        Logger.warn(logTag, "setAuthListener values is Invalid");
        return 0;
    }

    /**
     * A Boolean is stored in the Session filter flag. A null value returns 1 without changing the
     * flag.
     */
    private int setFilterTv501Ver(Object[] values) {
        Logger.info(logTag, "setFilterTv501Ver: " + values[0]);
        Object value0 = values[0];
        if (value0 == null) {
            return 1;
        }
        if (value0 instanceof Boolean) {
            Session.getInstance().isFilter501Version = (Boolean) value0;
            return 1;
        }
        Logger.warn(logTag, "setFilterTv501Ver values is Invalid");
        return 0;
    }

    /**
     * 设置会议服务器地址
     */
    private int setConferenceServerUrl(Object[] values) {
        Logger.info(logTag, "setConferenceServerUrl: " + values[0]);
        if (values.length < 1) {
            Logger.info(logTag, "setConferenceServerUrl need more parameter");
            return 0;
        }
        Object value0 = values[0];
        if (value0 instanceof String) {
            String baseUrl = value0.toString();
            if (baseUrl.startsWith("http")) {
                if (baseUrl.endsWith("/")) {
                    CloudAPI.sConferenceRoot = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                } else {
                    CloudAPI.sConferenceRoot = baseUrl;
                }
                CloudAPI.updateDynamicUrls();
                return 1;
            }
        }
        Logger.warn(logTag, "setConferenceServerUrl values is Invalid");
        return 0;
    }

    /**
     * 设置人员的部门和工号
     */
    private int setStaffInfo(Object[] values) {
        // Both values must be Strings before the department and job number are written to the
        // Session. Fewer than two values log a message and write nothing.
        if (values.length < 2) {
            Logger.info(logTag, "setStaffInfo need more parameter");
            return 0;
        }
        Object value0 = values[0];
        Object value1 = values[1];
        Logger.info(logTag, "setStaffInfo value0:" + value0 + " value1:" + value1);
        if (value0 instanceof String && value1 instanceof String) {
            Session.getInstance().department = (String) value0;
            Session.getInstance().jobNumber = (String) value1;
        }
        return 0;
    }

    /**
     * 设置Pincode模糊匹配监听
     */
    private int setFuzzyMatchingListener(Object[] values) {
        Logger.info(logTag, "LEBO_OPTION_23 value: " + values[0]);
        Object value0 = values[0];
        // The parser is created even when the value is later rejected. A null value clears the
        // fuzzy-matching listener and returns 1, while other wrong types return 0.
        pinCodeParser = getPinCodeParser();
        if (value0 == null) {
            pinCodeParser.setFuzzyMatchingListener(null);
            return 1;
        }
        if (value0 instanceof IConferenceFuzzyMatchingPinCodeListener) {
            pinCodeParser.setFuzzyMatchingListener((IConferenceFuzzyMatchingPinCodeListener) value0);
            return 1;
        }
        return 0;
    }

    private int addPinCodeParseInfo(Object[] values) {
        Logger.info(logTag, "LEBO_OPTION_24 value: " + values[0]);
        Object value0 = values[0];
        Object value1 = null, value2 = null;
        // values[1] and values[2] are used only when at least three values arrive and both are
        // Integers. Otherwise the request carries only the pin code.
        if (values.length >= 3) {
            value1 = values[1];
            value2 = values[2];
        }
        if (value0 == null) {
            return 0;
        }
        if (!(value0 instanceof String)) {
            return 0;
        }
        PinCodeRequest request;
        pinCodeParser = getPinCodeParser();
        if (value1 instanceof Integer && (value2 instanceof Integer)) {
            request = new PinCodeRequest((String) value0, (int) value1, (int) value2);
        } else {
            request = new PinCodeRequest((String) value0);
        }
        // Unlike addPinCodeServiceInfo, this path does not check authentication before parsing.
        request.isConference = true;//标记为会议pincode
        pinCodeParser.parse(request);
        return 1;
    }

    private Object setLogCallback(Object[] values) {
        Logger.info(logTag, "LEBO_OPTION_27 value: " + values[0]);
        // Only an ILogCallback is stored in the Session. Null or other types return 0 and keep the
        // previous callback.
        Object value0 = values[0];
        if (value0 == null) {
            return 0;
        }
        if (value0 instanceof ILogCallback) {
            Session.getInstance().setLogCallback((ILogCallback) value0);
            return 1;
        }
        return 0;
    }

    /**
     * For the relation reports (RelationHandler); null in mirror mode and after release.
     */
    BrowserManager getBrowserManager() {
        return browserManager;
    }

    /**
     * Nulling the field lets a later initRelationHandler build a fresh handler on a new thread.
     */
    private void releaseRelationHandler() {
        Logger.debug(logTag, "releaseLelinkRelationHandler");
        if (null != relationHandler) {
            relationHandler.release();
            relationHandler = null;
        }
    }

    @Override
    public void release() {
        Logger.debug(logTag, "release");
        if (null != browserManager) {
            browserManager.destroy();
            browserManager = null;
        }
        if (interactHandler != null) {
            interactHandler.release();
        }
        releaseRelationHandler();
        if (null != networkReceiver) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        SourceDataReport.getInstance().logout();
    }

    /**
     * Holds the manager through a WeakReference, so the registered receiver does not keep the
     * manager alive. The first connect or disconnect event that passes the filters only clears
     * firstNetworkChange; the browser is not told about it.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {

        private WeakReference<LelinkServiceManagerImpl> implRef;
        /**
         * Set on a Wi-Fi connect and cleared on the matching disconnect. A disconnect is acted on
         * only after a connect has been seen.
         */
        private boolean wifiConnected;
        private boolean firstNetworkChange = true;
        private int networkCount = 0;

        public NetworkChangeReceiver(LelinkServiceManagerImpl serviceManagerImpl) {
            implRef = new WeakReference<>(serviceManagerImpl);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == implRef) {
                Logger.debug(logTag, "NetworkAndTimeChangeReceiver LelinkServiceManagerImpl reference is null");
                return;
            }
            if (null == implRef.get()) {
                Logger.debug(logTag, "NetworkAndTimeChangeReceiver LelinkServiceManagerImpl is null");
                return;
            }
            LelinkServiceManagerImpl impl = implRef.get();
            // After a 402 auth failure, every broadcast is ignored for the rest of this manager's
            // life.
            if(impl.authErrorCode == 402){
                return;
            }
            String action = intent.getAction();
            try {
                if ("android.net.wifi.STATE_CHANGE".equalsIgnoreCase(action)) {
                    // The NetworkInfo and BSSID come from the broadcast extras. A broadcast
                    // without NetworkInfo is ignored.
                    NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                    String bssid = intent.getStringExtra("bssid");
                    if (null == networkInfo) {
                        return;
                    }
                    boolean isConnected = networkInfo.isConnected();
                    NetworkInfo.State state = networkInfo.getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        // A connect counts only with a non-empty BSSID and a connected
                        // NetworkInfo.
                        if (TextUtils.isEmpty(bssid) || !isConnected) {
                            return;
                        }
                        wifiConnected = true;
                        Logger.debug(logTag, "isFirstBoot:" + impl.firstBoot);
                        // Auth is retried only after a first auth result has arrived and that
                        // result was a failure. This happens before the firstNetworkChange check,
                        // so it runs even on the first event.
                        if (!impl.firstBoot && !impl.authSuccess) {
                            reInitAuth(impl);
                            impl.initRelationHandler();
                        }
                        if (firstNetworkChange) {
                            Logger.debug(logTag, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                            firstNetworkChange = false;
                            return;
                        }

                        Logger.debug(logTag, "wifi connected");
                        if (impl.browserManager != null) {
                            impl.browserManager.onWifiEnabled();
                        }
                        if (impl.context != null && !TextUtils.isEmpty(CloudAPI.sImServer)) {
                            // Stores the current time in milliseconds and the IM server joined by
                            // "@" under the key "ImServer". Nothing is stored while
                            // CloudAPI.sImServer is empty.
                            Preference.getInstance().put("ImServer", System.currentTimeMillis() + "@" + CloudAPI.sImServer);
                        }
                    } else if (state == NetworkInfo.State.DISCONNECTED) {
                        // A disconnect counts only after a connect was seen, with an empty BSSID
                        // and a NetworkInfo that is not connected. It then tells the browser and
                        // releases the relation handler, so a later reconnect can rebuild it.
                        if (wifiConnected && TextUtils.isEmpty(bssid) && !isConnected) {
                            wifiConnected = false;
                            if (firstNetworkChange) {
                                Logger.debug(logTag, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                firstNetworkChange = false;
                                return;
                            }
                            Logger.info(logTag, "wifi disconnected");
                            if (impl.browserManager != null) {
                                impl.browserManager.onWifiDisabled();
                            }
                            impl.releaseRelationHandler();
                        }
                    }
                } else if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action)) {
                    NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType(context);
                    Logger.info(logTag, "networkType:" + networkType);
                    NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                    if (null == networkInfo) {
                        return;
                    }
                    // 只处理移动网络
                    if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                        return;
                    }
                    // A connected and available mobile network retries auth when needed, then
                    // tells the browser and records the IM server the same way as the Wi-Fi
                    // branch.
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if (!impl.firstBoot && !impl.authSuccess) {
                            reInitAuth(impl);
                            impl.initRelationHandler();
                        }
                        if (firstNetworkChange) {
                            Logger.debug(logTag, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                            firstNetworkChange = false;
                            return;
                        }
                        Logger.info(logTag, "mobile is open");
                        if (impl.browserManager != null) {
                            impl.browserManager.onMobileEnabled();
                        }
                        if (impl.context != null && !TextUtils.isEmpty(CloudAPI.sImServer)) {
                            Preference.getInstance().put("ImServer", System.currentTimeMillis() + "@" + CloudAPI.sImServer);
                        }
                    } else {
                        // A mobile network going down is ignored while the device's current
                        // network type is Wi-Fi. Only losing mobile with no Wi-Fi reaches
                        // onMobileDisabled.
                        if (NetworkUtil.NetworkType.NETWORK_WIFI.equals(networkType)) {
                            return;
                        }
                        if (firstNetworkChange) {
                            Logger.debug(logTag, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                            firstNetworkChange = false;
                            return;
                        }
                        Logger.info(logTag, "mobile is close");
                        if (impl.browserManager != null) {
                            impl.browserManager.onMobileDisabled();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Defers initAuth by one second on an IO thread and reads the credentials from the Session
         * when it runs. startRelation is false, so the relation handler the caller creates right
         * after this call is not started by the auth result; a later browse starts it.
         */
        private void reInitAuth(final LelinkServiceManagerImpl impl) {
            if (!impl.authSuccess) {
                Logger.debug(logTag, "reInitAuth run");
                ThreadUtil.executeByIoWithDelay(new ThreadUtil.SimpleTask<Void>() {
                    @Override
                    public Void doInBackground() {
                        Logger.debug(logTag, "reInitAuth run");
                        String mAppKey = Session.getInstance().appKey;
                        String mAppSecret = Session.getInstance().appSecret;
                        String appVersion = Session.getInstance().appVersion;
                        impl.initAuth(mAppKey, mAppSecret, appVersion, false);
                        return null;
                    }

                    @Override
                    public void onSuccess(Void result) {
                    }
                }, 1L, TimeUnit.SECONDS);
            }
        }
    }
}
