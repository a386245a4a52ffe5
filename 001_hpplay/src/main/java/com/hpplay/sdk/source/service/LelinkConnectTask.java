package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.util.Logger;
import com.hpplay.sdk.source.player.BaseLelinkPlayer;
import com.hpplay.sdk.source.player.PlayerControl;
import com.hpplay.sdk.source.protocol.ConnectRequestBuilder;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.ResponseCallback;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * Connects to a receiver over the Lelink link type, sends a connect request once the socket opens,
 * and then keeps the session alive with either a timed feedback message on the main looper or a
 * background TCP probe thread, depending on the receiver's channel string.
 */
public class LelinkConnectTask extends BaseConnectTask {
    private static final String TAG = "LelinkServiceConnect";

    /**
     * What the handler receives is the timer itself; each heartbeat builds and sends one feedback
     * request.
     */
    private static final int MSG_HEARTBEAT = 10;
    /**
     * Volatile because release() clears it on the caller's thread while OnlineCheckThread reads it
     * in its loop condition.
     */
    private volatile boolean running;
    /**
     * Set to null by release(), so nothing may call it after the task is released.
     */
    private MirrorDevice protocolClient = new MirrorDevice();
    private FeedbackHandler feedbackHandler;

    private BrowserInfo browserInfo;
    private BaseLelinkPlayer player;
    private ConnectListener listener;
    /**
     * Set true only after a successful connect or heartbeat reply, and set false on failure,
     * disconnect or offline detection.
     */
    private boolean connected;
    private String deviceId;
    /**
     * Stays 0 when the browser extras lack a parsable "airplay" value, which makes connect() fail
     * early.
     */
    private int airplayPort = 0;

    /**
     * Receiver channel text from the browser extras; startHeartbeat() uses it to choose the
     * keep-alive method.
     */
    private String channel;
    private OnlineCheckThread onlineCheckThread;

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
    public void connect() {
        // The base connect runs first; serviceInfo must already be set, because the next line
        // reads it without a null check.
        super.connect();
        browserInfo = serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_LELINK);
        // Without Lelink browse data nothing happens: no callback fires and the listener is not
        // told of a failure.
        if (browserInfo != null) {
            channel = browserInfo.getExtras().get("channel");
            deviceId = browserInfo.getIp();
            try {
                // A missing or non-numeric value is only logged and leaves airplayPort at its
                // earlier value.
                airplayPort = Integer.valueOf(browserInfo.getExtras().get("airplay"));
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            // Reused across repeated connect() calls; release() nulls it, so a later connect
            // builds a new one.
            if (feedbackHandler == null) {
                feedbackHandler = new FeedbackHandler(context, this);
            }

            if (airplayPort == 0 || airplayPort < 1) {
                Logger.info(TAG, "connect airplay port is unuse");
                onConnectFailed();
                return;
            }
            // The socket result arrives asynchronously; only the exact text "success" goes on to
            // send the connect request.
            protocolClient.connect(deviceId, airplayPort,
                    new MirrorDevice.ProtocolResultCallback() {
                        @Override
                        public void onResult(String content) {
                            // A release() that ran while the socket was opening turns this late
                            // callback into a no-op.
                            if (released) {
                                return;
                            }
                            if (TextUtils.equals(content, "success")) {
                                // 发送connect消息
                                String imei = "";
                                String deviceName = "";
                                // If reading the IMEI or the Bluetooth name throws, the request is
                                // still sent with empty strings for both.
                                try {
                                    imei = Session.getInstance().getIMEI();
                                    deviceName = URLEncoder.encode(DeviceUtil.getBluetoothName());
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                }
                                // The request carries the session id from getSessionId(), which
                                // later heartbeats and the player reuse so the receiver can match
                                // them to this session.
                                byte[] connectContent = new ConnectRequestBuilder()
                                        .setConnect()
                                        .setVersion()
                                        .setDeviceId(Session.getInstance().getHID())
                                        .setFlag("0")
                                        .setDeviceName(deviceName)
                                        .setAppKey(Session.getInstance().appKey)
                                        .setType("1")
                                        .setSdkVersion("3.18.55-2020-02-28-15-59")
                                        .setImei(imei)
                                        .setUid(Session.getInstance().getUID())
                                        .setModel("HappyCast3,1")
                                        .setSessionId(getSessionId()).buildBytes(true);
                                Logger.debug(TAG, "--->" + connectContent);
                                protocolClient.send(resultCallback, connectContent);
                            } else {
                                onConnectFailed();
                                return;
                            }
                        }
                    });
        }
    }

    @Override
    public int getType() {
        return Constant.LINK_TYPE_LELINK;
    }

    /**
     * Reply handler for the connect request; the work is posted to feedbackHandler so the player
     * setup and status report run on the main looper.
     */
    private ResponseCallback resultCallback = new ResponseCallback() {
        @Override
        public void onResult(final String result) {
            if (released) {
                return;
            }
            try {
                feedbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != deviceListener) {
                            // The reply counts as success when it equals "success" or contains
                            // "200"; for example an empty reply fails, and "HTTP/1.1 200 OK"
                            // succeeds.
                            if (!TextUtils.equals(result, "success")
                                    && (TextUtils.isEmpty(result) || !result.contains("200"))) {
                                onConnectFailed();
                                return;
                            } else {
                                connected = true;
                                // A new PlayerControl is made for each successful connect and tied
                                // to the same session id, browser data and service info.
                                player = new PlayerControl();
                                Logger.debug(TAG, "LelinkSessionid:" + getSessionId());
                                player.setExtraInfo(getSessionId());
                                player.setup(context, browserInfo, serviceInfo);

                                reportStatus(1);
                                Logger.info(TAG, "connect result over  success");
                                // Keep-alive starts only after the connect has succeeded, never on
                                // a failed connect.
                                startHeartbeat();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    };

    private void startHeartbeat() {
        // For example channel "5.0.1" or "3.2" starts the TCP probe thread, while an empty channel
        // or "4.1" uses the feedback heartbeat, first sent after 1000 ms.
        if (!TextUtils.isEmpty(channel)
                && (channel.contains("5.0") || channel.contains("3."))) {
            // The null check keeps a second success from starting a second probe thread.
            if (onlineCheckThread == null) {
                // Set here, not in run(), so a release() before the thread runs still stops it.
                running = true;
                onlineCheckThread = new OnlineCheckThread();
                onlineCheckThread.start();
            }

        } else {
            feedbackHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 1000);
        }
    }

    /**
     * Runs on the main looper and sends one feedback request per MSG_HEARTBEAT; each reply
     * schedules the next message.
     */
    class FeedbackHandler extends Handler {
        private WeakReference<LelinkConnectTask> outerRef;

        // 在构造方法里使用弱引用传入外部类对象
        public FeedbackHandler(Context context, LelinkConnectTask outer) {
            super(context.getMainLooper());
            // The weak reference lets handleMessage skip work once the task has been collected.
            outerRef = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LelinkConnectTask outer = outerRef.get();
            // protocolClient is null after release(), so a heartbeat still queued at that moment
            // sends nothing.
            if (outer != null && outer.protocolClient != null) {
                byte[] feedbackContent = new ConnectRequestBuilder()
                        .setFeedback()
                        .setVersion()
                        .setModel("HappyCast3,1")
                        .setDeviceId("0x" + Session.getInstance().getMac())
                        .setSessionId(getSessionId()).setFlag("0").buildBytes(true);
                outer.protocolClient.send(new ResponseCallback() {
                    @Override
                    public void onResult(String content) {
                        try {
                            if (released) {
                                return;
                            }
                            Logger.debug(TAG, "feedback call back :" + content);
                            // A "200" reply resets failCount and schedules the next heartbeat in
                            // 10 s; removing pending messages first keeps only one heartbeat
                            // queued.
                            if (content.contains("200")) {
                                failCount = 0;
                                connected = true;
                                if (feedbackHandler != null) {
                                    feedbackHandler.removeMessages(MSG_HEARTBEAT);
                                    feedbackHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 10000);
                                }
                            } else {
                                failCount++;
                                connected = false;
                                // Two failures in a row end the session: the first sets failCount
                                // to 1 and retries in 5 s, the second makes it 2 and reports
                                // disconnect code 212000/212001, then releases.
                                if (failCount > 1 && null != serviceInfo) {
                                    serviceInfo.setConnect(false);
                                    deviceListener.onDisconnect(serviceInfo, 212000, 212001);
                                    if (feedbackHandler != null) {
                                        feedbackHandler.removeMessages(MSG_HEARTBEAT);
                                    }
                                    release();
                                } else if (feedbackHandler != null) {
                                    feedbackHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }, feedbackContent);
            }
        }
    }

    /**
     * Stops the timers, then chooses how to report: a device-level disconnect when there is no
     * DLNA or public browse data, otherwise listener.onConnectFailed(212011) so the caller hears
     * of the Lelink failure alone.
     */
    private void onConnectFailed() {
        stopTimers();
        BrowserInfo dlnaInfo = serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_DLNA);
        BrowserInfo cloudInfo = serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC);
        if (null == cloudInfo && null == dlnaInfo) {
            serviceInfo.setConnect(false);
            if (null != deviceListener) {
                deviceListener.onDisconnect(serviceInfo, 212010, 212011);
            }
        } else {
            if (null != listener) {
                listener.onConnectFailed(212011);
            }
        }
        connected = false;
    }

    @Override
    public void disconnect() {
        // Clears the connected state before release(), so a later isConnected() call returns
        // false.
        connected = false;
        release();
    }

    /**
     * Synchronized so that the probe thread and a caller cannot tear down the same state at once;
     * the steps stop the keep-alive, drop queued heartbeats, release the player and close the
     * socket.
     */
    @Override
    public synchronized void release() {
        super.release();
        Logger.debug(TAG, "stopTask service");
        // Cleared before the interrupt, so a probe thread woken from sleep sees false and leaves
        // its loop.
        running = false;
        if (null != onlineCheckThread) {
            onlineCheckThread.interrupt();
        }
        if (feedbackHandler != null) {
            // A null token removes every pending heartbeat message and posted runnable.
            feedbackHandler.removeCallbacksAndMessages(null);
            feedbackHandler = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        serviceInfo = null;
        browserInfo = null;
        deviceListener = null;
        if (protocolClient != null) {
            protocolClient.disconnect();
            protocolClient = null;
        }
    }

    /**
     * Background keep-alive that probes the receiver over TCP at the airplay port and backs off
     * while the receiver answers.
     */
    private class OnlineCheckThread extends Thread {
        private KeepAliveUtitls keepAlive;

        public OnlineCheckThread() {
            setName("serviceCheckLelink");
            keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();

            // Loops until release() clears running.
            while (running) {
                if (null != serviceInfo) {
                    try {
                        boolean isOnline = keepAlive.tcpCheckTvState(serviceInfo.getName(), deviceId,
                                airplayPort);
                        if (isOnline) {
                            // Online backoff: each success sleeps for the current interval and
                            // then grows it by one; for example at 26 s it sleeps 26000 ms, resets
                            // to 10, and then becomes 11.
                            sleepMillis = intervalSeconds * 1000;
                            if (intervalSeconds > 25) {
                                intervalSeconds = 10;
                            }
                            intervalSeconds++;
                            failCount = 0;
                            connected = true;
                            Logger.info(TAG, "state is online");
                        } else {
                            // Offline probes use a fixed 5 s interval, so the 16 failures that
                            // release the task take about 80 s.
                            intervalSeconds = 5;
                            sleepMillis = intervalSeconds * 1000;
                            failCount++;
                            if (failCount > 15) {
                                if (null != deviceListener) {
                                    Logger.info(TAG, "Lelink state is offline");
                                    serviceInfo.setConnect(false);
                                    deviceListener.onDisconnect(serviceInfo, 212000, 212001);
                                }
                                // Marked disconnected even without a listener, then released,
                                // which ends the loop by clearing running.
                                connected = false;
                                // 需要离线
                                release();
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    try {
                        // An interrupt from release() ends the sleep early; the exception is only
                        // logged, and the loop condition then stops the thread.
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                }
            }
            // Runs once the loop exits and drops the probe helper.
            keepAlive = null;
        }
    }
}
