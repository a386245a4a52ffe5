/*
 * Asks each receiver in a copy of the given list for its server info over TCP, one at a time, and
 * passes the reply body (or null) to the listener in list order. run() checks the stop flag and
 * the listener after each request and ends early once release() has set the flag or cleared the
 * listener. It sets the flag itself when the pass ends, so isStopped() also reports a finished
 * pass. requestServerInfo is static and shares no state with the thread.
 */
package com.hpplay.sdk.source.browse.handler;

import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.RequestTemplates;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Asks each listed receiver about itself: GET /server-info on its "airplay" port (the Lelink
 * port when it names none), and hands every answer to the IAPICallbackListener, one receiver
 * after the other; then the thread ends.
 */
public class InteractHandler extends Thread {
    private static final String TAG = "InteractHandler";
    private static final int TIMEOUT_MS = 5000;
    /**
     * Copied in the constructor, so later changes to the caller's list do not change the pass.
     */
    private final List<LelinkServiceInfo> infos;
    /**
     * Volatile because release() writes it from another thread while run() reads it.
     */
    private volatile IAPICallbackListener listener;
    private volatile boolean stopped;

    public InteractHandler(IAPICallbackListener listener, List<LelinkServiceInfo> infos) {
        super("InteractHandler");
        this.listener = listener;
        this.infos = new ArrayList<LelinkServiceInfo>(infos);
    }

    @Override
    public void run() {
        for (LelinkServiceInfo info : infos) {
            String serverInfo = requestServerInfo(info);
            // Read once into a local so a release() between the check and the call cannot make it
            // null.
            IAPICallbackListener l = listener;
            // The check comes after the request, so an answer that arrives after release() is
            // dropped, not delivered.
            if (stopped || l == null) {
                break;
            }
            l.onResult(info, serverInfo);
        }
        stopped = true;
    }

    private static String requestServerInfo(LelinkServiceInfo info) {
        // Only the Lelink entry is asked; a receiver found only some other way gives null.
        BrowserInfo browserInfo = info.getBrowserInfos().get(Constant.LINK_TYPE_LELINK);
        if (browserInfo == null) {
            return null;
        }
        String channel = ChannelOptions.getChannel();
        String request = RequestTemplates.buildServerInfoRequest(Session.getInstance().getHID(), channel, channel,
                Session.getInstance().appVersion, UUID.randomUUID().toString());
        try (Socket socket = new Socket()) {
            String airplay = browserInfo.getExtras().get("airplay");
            // Example: extras airplay="7000" connects to 7000. A non-numeric value throws
            // NumberFormatException, which ends as null below.
            int port = airplay == null ? browserInfo.getPort() : Integer.parseInt(airplay);
            socket.connect(new InetSocketAddress(browserInfo.getIp(), port), TIMEOUT_MS);
            // Connect and read each wait at most TIMEOUT_MS (5 s); a silent receiver ends in a
            // timeout, answered null.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            byte[][] reply = MirrorDevice.readReply(socket.getInputStream());
            String head = new String(reply[0], StandardCharsets.UTF_8);
            // Only a 200 status line, HTTP/1.1 or HTTP/1.0, counts; the body is then taken from
            // reply[1].
            if (!head.startsWith("HTTP/1.1 200") && !head.startsWith("HTTP/1.0 200")) {
                return null;
            }
            return new String(reply[1], StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.w(TAG, e);
            return null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void release() {
        // run() checks this only after each request, so a request already under way still finishes
        // or times out first.
        stopped = true;
        listener = null;
        interrupt();
    }
}
