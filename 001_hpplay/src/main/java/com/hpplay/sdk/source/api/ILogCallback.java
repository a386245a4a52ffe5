package com.hpplay.sdk.source.api;

/**
 * Receives the SDK's cast logs (setOption 1048615).
 */
public interface ILogCallback {

    /**
     * @param code the log level, as android.util.Log numbers it (2 verbose up to 6 error)
     */
    void onCastLog(int code, String log);
}
