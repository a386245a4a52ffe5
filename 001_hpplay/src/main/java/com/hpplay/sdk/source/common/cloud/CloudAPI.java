package com.hpplay.sdk.source.common.cloud;

/**
 * The cloud's addresses. The roots are settable: set them, then call updateDynamicUrls() to
 * rebuild the request URLs. They start empty, so no request goes out until an app or a test
 * points them at a cloud.
 */
public class CloudAPI {
    public static String sAuthRoot = "";
    /**
     * Device list and receiver status.
     */
    public static String sDeviceRoot = "";
    public static String sReportRoot = "";
    public static String sConferenceRoot = "";
    public static String sGLSBRoot = "";
    /**
     * host:port of the IM server.
     */
    public static String sImServer = "";

    public static String sAuth;
    public static String sGetTVListStatus;
    public static String sGetDevice;
    public static String sAddDevice;
    public static String sDeleteDevice;
    public static String sDataReport;
    /**
     * The receiver behind a pin code; conference pin codes ask the conference server.
     */
    public static String sPinCode;
    public static String sConferencePinCode;

    static {
        updateDynamicUrls();
    }

    public static void updateDynamicUrls() {
        sAuth = sAuthRoot + "/auth";
        sGetTVListStatus = sDeviceRoot + "/tv/status";
        sGetDevice = sDeviceRoot + "/device/get";
        sAddDevice = sDeviceRoot + "/device/add";
        sDeleteDevice = sDeviceRoot + "/device/delete";
        sDataReport = sReportRoot + "/report";
        sPinCode = sDeviceRoot + "/pincode";
        sConferencePinCode = sConferenceRoot + "/pincode";
    }
}
