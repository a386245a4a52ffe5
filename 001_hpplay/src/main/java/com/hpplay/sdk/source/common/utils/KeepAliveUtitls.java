/*
 * Checks receivers in two ways. tcpCheckTvState tries a direct TCP connect. httpPostCheckTvState
 * sends the receivers' uids, with the session's app key and token, to a cloud URL and waits for
 * the async reply for up to 10 s. Both block the calling thread until they have an answer or give
 * up.
 */
package com.hpplay.sdk.source.common.utils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Whether receivers still answer: by a TCP connect to the receiver, or by asking the cloud.
 */
public class KeepAliveUtitls {
    private static final String TAG = "KeepAliveUtitls";
    private static final int TIMEOUT_MS = 3000;

    /**
     * True when a TCP connection to ip:port opens within 3 s.
     */
    public static boolean tcpCheckTvState(String name, String ip, int port) {
        // The socket is closed in finally whether the connect worked or not, so the check holds no
        // connection afterwards.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "tcpCheckTvState " + name + " " + ip + ":" + port + " " + e);
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * POSTs the receivers' uids ("u", comma-separated) to url and returns the cloud's answer, null
     * when there is none within 10 s.
     */
    public static String httpPostCheckTvState(String url, List<BrowserInfo> infos) {
        StringBuilder uids = new StringBuilder();
        for (BrowserInfo info : infos) {
            // Joins the uids with commas: uids "a" and "b" give "a,b", and an empty list sends an
            // empty "u".
            uids.append(uids.length() > 0 ? "," : "").append(info.getUid());
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("u", uids.toString());
        params.put("appid", Session.getInstance().appKey);
        params.put("token", Session.getInstance().token);
        final AsyncHttpParameter parameter = new AsyncHttpParameter(url, HapplayUtils.getMapParams(params));
        parameter.in.requestMethod = 1;
        // The latch turns the async callback into a blocking wait. The answer is then read from
        // the parameter that was sent, not from the callback's argument, so after a timeout it
        // holds whatever was set by then.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter result) {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever result is present so far.
            Thread.currentThread().interrupt();
        }
        return parameter.out.result;
    }
}
