/*
 * Forwards each cast log code and message to the callback registered on the Session singleton,
 * dropping it when none is set.
 */
package com.hpplay.sdk.source.util;

import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.common.store.Session;

public class LogDispatcher implements ILogCallback {

    private final String tag = "LogDispatcher";

    @Override
    public void onCastLog(int code, String log) {
        ILogCallback logCallback;
        if (null != Session.getInstance() && null != (logCallback = Session.getInstance().getLogCallback())) {
            logCallback.onCastLog(code, log);
        }
    }
}
