/*
 * Connects over one link type and keeps the player that results. connect looks up the receiver's
 * browser info. It then either makes the player on a new worker thread or, for a new Lelink
 * receiver, first opens the pass-through channel. makePlayer and onConnectFailed post their
 * outcome to the main thread, where the released flag drops any outcome that arrives after
 * release.
 */
package com.hpplay.sdk.source.service;

import android.os.Handler;
import android.os.Looper;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.player.BaseLelinkPlayer;
import com.hpplay.sdk.source.player.DlnaPlayerControl;
import com.hpplay.sdk.source.player.IMPlayerControl;
import com.hpplay.sdk.source.player.LelinkPlayerControl;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.util.Logger;

/**
 * The connection to a receiver over the link types that need no Lelink connect request: 5 a new
 * Lelink receiver (its pass-through channel on "lelinkport" is opened, and the receiver counts
 * as connected when it accepts; the player sends through that channel), 3 a DLNA renderer and 4
 * a receiver reached through the cloud (their player is set up, which reads the renderer's
 * description for DLNA). The player is made on a worker thread, the result reported on the main
 * thread.
 */
public class ReceiverConnectTask extends BaseConnectTask {
    private static final String TAG = "ReceiverConnectTask";
    /**
     * Fixed at construction. It picks both the browser-info entry and the player kind.
     */
    private final int type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectListener listener;
    private BaseLelinkPlayer player;
    private volatile boolean connected;

    public ReceiverConnectTask(int type) {
        this.type = type;
    }

    @Override
    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public BaseLelinkPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void connect() {
        super.connect();
        // A new Lelink receiver is listed under the Lelink key, so its info is looked up there. A
        // receiver without the entry fails at once.
        final BrowserInfo browserInfo = serviceInfo.getBrowserInfos().get(type == Constant.LINK_TYPE_NEW_LELINK ? Constant.LINK_TYPE_LELINK : type);
        if (browserInfo == null) {
            onConnectFailed();
            return;
        }
        if (type != Constant.LINK_TYPE_NEW_LELINK) {
            // DLNA and cloud setup runs off the calling thread, since DLNA setup reads the
            // renderer's description over the network.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    makePlayer(browserInfo);
                }
            }, TAG).start();
            return;
        }
        int port;
        try {
            // A missing or non-numeric "lelinkport" throws here and counts as a failed connect.
            port = Integer.parseInt(browserInfo.getExtras().get("lelinkport"));
        } catch (Exception e) {
            onConnectFailed();
            return;
        }
        // The player is made only after the receiver accepts the channel. A refusal or a drop
        // reports failure.
        infoSender.connect(browserInfo.getIp(), port, getSessionId(), new IConnectListener() {
            @Override
            public void onConnect(LelinkServiceInfo info, int extra) {
                makePlayer(browserInfo);
            }

            @Override
            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                onConnectFailed();
            }
        });
    }

    private void makePlayer(BrowserInfo browserInfo) {
        // If the task was released while the channel or worker was busy, the attempt ends without
        // a report.
        if (released) {
            return;
        }
        final BaseLelinkPlayer made = type == Constant.LINK_TYPE_NEW_LELINK ? new LelinkPlayerControl()
                : type == Constant.LINK_TYPE_DLNA ? new DlnaPlayerControl() : new IMPlayerControl();
        made.setExtraInfo(getSessionId());
        made.setSession(infoSender);
        // The cloud client sends its pushes and controls to this uid.
        if (type == Constant.LINK_TYPE_PUBLIC) {
            PublicCastClient.getInstance().setReceiver(browserInfo.getUid());
        }
        try {
            made.setup(context, browserInfo, serviceInfo);
        } catch (Exception e) {
            Logger.error(TAG, e);
            onConnectFailed();
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because release can come between setup and this post. Only after
                // this check are player and connected set and the receiver reported as connected.
                if (released) {
                    return;
                }
                player = made;
                connected = true;
                reportStatus(1);
            }
        });
    }

    private void onConnectFailed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                // Resets the keep-alive counters. The 212011 that follows makes
                // LinkServiceController release this task and try the next link type.
                stopTimers();
                connected = false;
                if (listener != null) {
                    listener.onConnectFailed(212011);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
        release();
    }

    @Override
    public synchronized void release() {
        // Marks the task released, so pending posts drop their results, and removes it from the
        // pool. The channel and any player are then closed.
        super.release();
        if (infoSender != null) {
            infoSender.close();
        }
        if (player != null) {
            player.release();
        }
    }
}
