/*
 * Requests every monitor URL of a played item once, asynchronously, and ignores the answers; the
 * uid, connection type and session id appear only in the debug log, never in the request.
 */
package com.hpplay.sdk.source.common.cloud;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.util.Logger;

/**
 * The app's third-party monitors: each monitor URL of a push is requested once when the push
 * starts.
 */
public class ThirdDataReport {
    private static final String TAG = "ThirdDataReport";

    public void requestMonitor(LelinkPlayerInfo playerInfo, String uid, int connectType, String sessionId) {
        // An empty monitor list sends nothing.
        for (String url : playerInfo.getMonitors()) {
            Logger.debug(TAG, "monitor " + url + " for " + uid + " type " + connectType + " session " + sessionId);
            // The listener is empty, so neither success nor failure is acted on and nothing is
            // retried.
            AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url, null), new AsyncHttpRequestListener() {
                @Override
                public void onRequestResult(AsyncHttpParameter result) {
                }
            });
        }
    }
}
