/*
 * Controls a DLNA/UPnP renderer. setup starts a dedicated HandlerThread, creates a
 * DlnaControlHandler on its looper, reads the device description from the "dlna_location" URL and
 * queues MSG_INIT. After that, each transport command only posts a Message to that handler.
 * Results come back as numeric codes through DlnaEventListenerWrapper.onEvent, which updates the
 * shared playing, position, duration and volume fields and calls the player listener. While
 * playback runs, two self-rescheduling 1 s loops live on the handler: a position poll and a
 * transport-state query. Devices whose manufacturer is exactly "LEBO" also get a UPnP event
 * subscription, and onPlaybackStopped ends both loops and picks completion or stop.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.player.dlna.DlnaControlHandler;
import com.hpplay.sdk.source.player.dlna.DlnaEventListener;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class DlnaPlayerControl extends BaseLelinkPlayer {

    /**
     * The transport-state strings are compared exactly in event 11 and searched as substrings in
     * UPnP event values.
     */
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_STOPPED = "STOPPED";
    public static final String STATE_LOADING = "loading";
    public static final String STATE_REL_TIME = "REL_TIME";
    public static final String STATE_PAUSED = "PAUSED_PLAYBACK";
    public static final String MANUFACTURER_LEBO = "LEBO";
    private static final String LOG_TAG = "DlnaPlayerControl";
    private static final String VALUE_TRUE = "1";
    private static final String VALUE_FALSE = "0";
    /**
     * Converts between the seconds used by this API and the milliseconds sent to and reported by
     * the handler; seekTo(90) sends 90000.
     */
    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * Null means setup has not run or releaseHandlers has run; every command checks it and returns
     * after logging.
     */
    private HandlerThread workerThread;
    private DlnaControlHandler dlnaHandler;
    /**
     * True when the lowercased manufacturer contains "huawei"; it enables the start-position
     * adjustment in scheduleStatusPoll.
     */
    private boolean isHuawei;
    /**
     * Local belief about whether the renderer is playing. Several paths check it so that onStart
     * or onPause is not repeated for the same state.
     */
    private boolean playing;
    private long positionSeconds;
    private long durationSeconds;
    private DlnaEventListenerWrapper eventListener;
    private int reservedCounter;//保留
    /**
     * Counts scheduleStatusPoll calls since the last start or stop; the Huawei adjustment fires
     * only on the third call, when the count reads 2.
     */
    private int positionCheckCount = 0;
    /**
     * True for 3 s after start, the only time a STOPPED state is not taken as the end of playback.
     */
    private boolean startingUp;
    /**
     * Result of checkDevice for LEBO devices. After a successful play it selects the position poll
     * (true) or the state query (false).
     */
    private boolean subscribed;
    /**
     * Filled by events 10 and 8 and changed in steps of 10 by addVolume and subVolume.
     */
    public int maxVolume = 0;
    public int currentVolume = 0;


    @Override
    public void setup(Context context, BrowserInfo connectParams, LelinkServiceInfo serviceInfo) {
        super.setup(context, connectParams, serviceInfo);
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "start create dlna player");
            workerThread = new HandlerThread("CybergarageThread");
            workerThread.start();
            dlnaHandler = new DlnaControlHandler(context, workerThread.getLooper());
            dlnaHandler.setTitle(sessionId);
            eventListener = new DlnaEventListenerWrapper(this);
            dlnaHandler.setListener(eventListener);
            try {
                // The extras must hold "dlna_location" as a String, and the description is parsed
                // on the calling thread. Any failure here, including a null Device from
                // parseDevice reaching getManufacture, goes to the catch, which only logs: the
                // thread and handler stay up, but no device is set and MSG_INIT is not sent.
                URL url = new URL((String) connectParams.getExtras().get("dlna_location"));
                Node rootNode = UPnP.getXMLParser().parse(url);
                Device device = parseDevice(rootNode);
                if (!TextUtils.isEmpty(device.getManufacture())) {
                    isHuawei = device.getManufacture().toLowerCase().contains("huawei");
                }
                Logger.debug(LOG_TAG, device.getFriendlyName() + " " + device.getManufacture() + "  " + device.getManufactureURL() + "is huawei " + isHuawei);
                String packetData = (String) connectParams.getExtras().get("ssdp_packet_data");
                if (!TextUtils.isEmpty(packetData)) {
                    // Attaches the raw SSDP packet text to the device when the extras carry one.
                    device.setSSDPPacket(new SSDPPacket(packetData.getBytes(), packetData.getBytes().length));
                }
                setDevice(device);
                // A case-sensitive exact match, unlike the lowercased substring test used for
                // Huawei.
                if (!TextUtils.isEmpty(device.getManufacture()) && TextUtils.equals(device.getManufacture(), MANUFACTURER_LEBO)) {
                    dlnaHandler.addEventListener(upnpEventListener);
                    subscribed = dlnaHandler.checkDevice(device);
                    Logger.debug(LOG_TAG, "isSubscribe " + " ");
                }
                // Sent only after setDevice, so the handler initialises with the device already
                // set.
                sendInitMessage();
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
    }

    private void sendInitMessage() {
        dlnaHandler.sendEmptyMessage(DlnaControlHandler.MSG_INIT);
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    private Device parseDevice(Node rootNode) {
        if (rootNode == null) {
            return null;
        }
        Node deviceNode = rootNode.getNode("device");
        if (deviceNode == null) {
            return null;
        }
        return new Device(rootNode, deviceNode);
    }

    @Override
    public synchronized void start() {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "HandlerThread is null");
            return;
        }
        positionCheckCount = 0;
        stop();
        durationSeconds = 0;
        positionSeconds = 0;
        playing = false;
        cancelPositionPoll();
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_PLAY;
        msg.obj = playerInfo;
        dlnaHandler.removeCallbacksAndMessages(null);
        dlnaHandler.sendMessageDelayed(msg, 500);
        startingUp = true;
        // Posted after the queue was cleared, so it survives this call. A later start removes it
        // and opens a fresh 3 s window, while stop does not cancel it.
        dlnaHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startingUp = false;
                Logger.debug(LOG_TAG, "-- > isHuaweiDev " + isHuawei + " mDuration " + durationSeconds);
            }
        }, 3000);
    }

    @Override
    public void pause() {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "HandlerThread is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_PAUSE;
        dlnaHandler.sendMessage(msg);
    }

    @Override
    public void resume() {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "HandlerThread is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_RESUME;
        dlnaHandler.sendMessage(msg);
    }

    @Override
    public void seekTo(int seconds) {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "HandlerThread is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_SEEK;
        // seconds is multiplied in int arithmetic, so values above 2147483 overflow.
        msg.arg1 = seconds * MILLIS_PER_SECOND;
        dlnaHandler.sendMessage(msg);
    }


    @Override
    public void setVolume(int volume) {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "setVoice HandlerThread is null");
            return;
        }
        Logger.debug(LOG_TAG, "max vlume " + maxVolume + " " + currentVolume);
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_SET_VOLUME;
        // Sent as a boxed Integer without clamping; currentVolume is not updated here and changes
        // only through event 8.
        msg.obj = volume;
        dlnaHandler.sendMessage(msg);
    }

    @Override
    public void addVolume() {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "setVoice HandlerThread is null");
            return;
        }
        // maxVolume and currentVolume stay 0 until events 10 and 8 arrive, so before that this
        // returns without sending. Example: max 100, current 40 sends 50.
        if (currentVolume >= maxVolume) {
            currentVolume = maxVolume;
            return;
        }
        currentVolume += 10;
        Logger.debug(LOG_TAG, "add vlume " + maxVolume + " " + currentVolume);
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_SET_VOLUME;
        msg.obj = currentVolume;
        dlnaHandler.sendMessage(msg);
    }

    @Override
    public void subVolume() {
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "setVoice HandlerThread is null");
            return;
        }
        // Clamps at zero: current 5 becomes -5, then 0, and 0 is sent.
        if (currentVolume <= 0) {
            currentVolume = 0;
            return;
        }
        currentVolume -= 10;
        if (currentVolume < 0) {
            currentVolume = 0;
        }
        Logger.debug(LOG_TAG, "sub vlume " + maxVolume + " " + currentVolume);
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_SET_VOLUME;
        msg.obj = currentVolume;
        dlnaHandler.sendMessage(msg);
    }

    @Override
    public void stop() {
        // The state resets even when setup never ran. The device's answer to MSG_STOP arrives as
        // event 4, which calls onPlaybackStopped.
        playing = false;
        positionCheckCount = 0;
        if (null == workerThread) {
            Logger.debug(LOG_TAG, "HandlerThread is null");
            return;
        }
        cancelPositionPoll();
        cancelStateQuery();
        Message msg = Message.obtain();
        msg.what = DlnaControlHandler.MSG_STOP;
        dlnaHandler.sendMessage(msg);
    }

    @Override
    public void setOption(int key, Object... values) {

    }

    @Override
    public synchronized void release() {
        super.release();
        if (DeviceConfig.isStopOnRelease()) {
            stop();
        } else {
            playing = false;
            cancelPositionPoll();
            cancelStateQuery();
            releaseHandlers();
        }
    }

    /**
     * Clears queued work before destroying the handler and quitting the thread. Clearing the
     * wrapper's reference makes events that are still in flight return early instead of reaching
     * this player.
     */
    public synchronized void releaseHandlers() {
        if (dlnaHandler != null) {
            dlnaHandler.removeCallbacksAndMessages(null);
            dlnaHandler.destroy();
            dlnaHandler.removeEventListener(upnpEventListener);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
        workerThread = null;
        dlnaHandler = null;
        if (eventListener != null) {
            eventListener.reference = null;
            eventListener = null;
        }
    }

    /**
     * Ignored until setup has created the handler.
     */
    public void setDevice(Device device) {
        Logger.debug(LOG_TAG, "start createset device");
        if (null != dlnaHandler) {
            dlnaHandler.setDevice(device);
        }
    }

    /**
     * Each call replaces the pending MSG_GET_POSITION with one due 1 s later, so at most one is
     * pending; nothing is queued when getPlayType() is 103. Event 6 calls this again on every
     * position report, which forms the polling loop.
     */
    private void scheduleStatusPoll() {
        Logger.debug(LOG_TAG, "start " + playing);
        if (null != dlnaHandler && dlnaHandler.getPlayType() != 103) {
            dlnaHandler.removeMessages(DlnaControlHandler.MSG_GET_POSITION);
            dlnaHandler.sendEmptyMessageDelayed(DlnaControlHandler.MSG_GET_POSITION, 1000);
        }

        // Applies only to Huawei devices with no requested start position and no duration seen
        // yet. On the third call since start it sets the handler's start position to 1.
        if (isHuawei && playerInfo.getStartPosition() <= 0
                && durationSeconds <= 0 && positionCheckCount > 1 && positionCheckCount < 3) {
            Logger.debug(LOG_TAG, "set start position for reset");
            dlnaHandler.setStartPosition(1);
        }
        positionCheckCount++;
    }

    /**
     * what is only logged. Removing before sending keeps at most one state query pending, 1 s
     * ahead.
     */
    private void scheduleStateQuery(int what) {
        Logger.debug(LOG_TAG, "--->" + what);
        if (dlnaHandler != null) {
            dlnaHandler.removeMessages(DlnaControlHandler.MSG_GET_TRANSPORT_STATE);
            dlnaHandler.sendEmptyMessageDelayed(DlnaControlHandler.MSG_GET_TRANSPORT_STATE, 1000);
        }
    }

    private void cancelStateQuery() {
        if (dlnaHandler != null) {
            dlnaHandler.removeMessages(DlnaControlHandler.MSG_GET_TRANSPORT_STATE);
        }
    }

    public void cancelPositionPoll() {
        if (null != dlnaHandler) {
            dlnaHandler.removeMessages(DlnaControlHandler.MSG_GET_POSITION);
        }
    }


    /**
     * Static and holds the player weakly, so the handler's listener does not keep the player
     * alive; releaseHandlers also nulls the reference.
     */
    private static class DlnaEventListenerWrapper implements DlnaEventListener {

        private WeakReference<DlnaPlayerControl> reference;

        public DlnaEventListenerWrapper(DlnaPlayerControl client) {
            reference = new WeakReference<DlnaPlayerControl>(client);
        }

        @Override
        public void onEvent(int code, Object msg) {
            if (null == reference) {
                Logger.debug(LOG_TAG, "DLNAEventListenerWrapper onEvent mReference is null");
                return;
            }
            DlnaPlayerControl client = reference.get();
            if (null == client) {
                Logger.debug(LOG_TAG, "DLNAEventListenerWrapper onEvent DlnaPlayerControl is null");
                return;
            }
            Logger.debug(LOG_TAG, "event code " + code);
            switch (code) {
                // Reports and calls onStart on every such event, without checking or changing
                // playing.
                case 13:
                    Logger.info(LOG_TAG, "image play call back");
                    client.reportPushSend(BaseLelinkPlayer.TYPE_VIDEO);
                    if (client.playerListener != null) {
                        client.playerListener.onStart();
                    }

                    break;

                case 1:
                    Logger.info(LOG_TAG, "play call back");
                    // msg is a Boolean success flag. onStart fires only on a change from not
                    // playing, and then either the position poll or the state query starts,
                    // depending on subscribed.
                    if ((Boolean) msg) {
                        if (!client.playing) {
                            client.reportPushSend(BaseLelinkPlayer.TYPE_VIDEO);
                            if (client.playerListener != null && !client.playing) {
                                client.playerListener.onStart();
                            }
                        }
                        client.playing = true;

                        if (client.subscribed) {
                            client.scheduleStatusPoll();
                        } else {
                            client.scheduleStateQuery(2);
                        }

                    } else {
                        if (client != null) {
                            // A failed play is reported with action 0, the push report; the
                            // failures below use action 2, which only notifies the listener.
                            client.reportError(0, 210010, 210012);
                        }
                    }
                    break;
                case 2:
                    boolean isSuccess = (boolean) msg;
                    Logger.info(LOG_TAG, " play call back pause" + msg);
                    // onPause fires only if playing was true. The state query loop restarts so a
                    // later PLAYING or STOPPED is still noticed.
                    if (isSuccess) {
                        if (client.playerListener != null && client.playing) {
                            client.playerListener.onPause();
                        }
                        client.cancelStateQuery();
                        client.scheduleStateQuery(5);
                        client.playing = false;
                    } else {
                        if (client != null) {
                            client.reportError(2, 210020, 210012);
                        }
                    }

                    break;
                case 3:
                    Logger.info(LOG_TAG, " play call back resume");
                    // A successful resume calls onStart unconditionally and restarts the state
                    // query loop.
                    if ((Boolean) msg) {
                        client.playing = true;
                        if (client.playerListener != null) {
                            client.playerListener.onStart();
                        }
                        client.scheduleStateQuery(2);
                    } else {
                        client.playing = false;
                        if (client != null) {
                            client.reportError(2, 210040, 210012);
                        }
                    }
                    break;
                case 4:
                    Logger.info(LOG_TAG, " play call back stop");
                    if ((Boolean) msg) {
                        client.onPlaybackStopped();
                    } else {
                        if (client != null) {
                            client.reportError(2, 210030, 210012);
                        }
                    }
                    break;
                case 5:
                    // Continues the position poll only while playing, so a pause ends that loop.
                    if (client.playing) {
                        client.scheduleStatusPoll();
                    }
                    break;
                case 10: // 最大音量
                    client.maxVolume = (int) msg;
                    break;
                case 8: // 当前音量
                    client.currentVolume = (int) msg;
                    break;
                case 9: // 静音状态
                    Boolean.valueOf(VALUE_TRUE.equalsIgnoreCase((String) msg));
                    break;
                case 6: // 播放进度
                    HashMap<String, Long> hashMap = (HashMap<String, Long>) msg;
                    try {
                        // Values arrive in milliseconds and are truncated to seconds: 61500
                        // becomes 61. A missing key throws during unboxing before the poll is
                        // rescheduled, so the catch leaves the poll loop stopped.
                        long position = hashMap.get("position") / MILLIS_PER_SECOND;
                        long duration = hashMap.get("duration") / MILLIS_PER_SECOND;
                        // Rescheduled before the zero check, so polling continues while the
                        // renderer still reports 0/0, but the listener is not updated for 0/0.
                        client.scheduleStatusPoll();
                        if (duration == 0 && position == 0) {
                            return;
                        }
                        client.positionSeconds = position;
                        client.durationSeconds = duration;
                        Logger.debug(LOG_TAG, "duration is :" + client.durationSeconds + " position is " + client.positionSeconds);
                        if (client.playerListener != null) {
                            client.playerListener.onPositionUpdate(client.durationSeconds, client.positionSeconds);
                        }
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, e);
                    }
                    break;
                case 11:

                    // A null state ends the state query loop because nothing is rescheduled.
                    if (msg == null) {
                        return;
                    }
                    String state = msg.toString();
                    Logger.debug(LOG_TAG, "state" + "------>" + state);
                    if (!TextUtils.isEmpty(state)) {
                        if (state.equals(STATE_PLAYING)) {
                            Logger.debug(LOG_TAG, "state" + "------> PLAYING ");

                            if (client.playerListener != null && !client.playing) {
                                client.playerListener.onStart();
                            }
                            client.playing = true;
                            client.scheduleStatusPoll();
                        } else if (state.equals(STATE_REL_TIME)) {
                            client.scheduleStatusPoll();
                        } else if (state.equals(STATE_STOPPED)) {
                            Logger.debug(LOG_TAG, "state" + "------> STOPPED ");
                            // Inside the startup window, STOPPED is read as the renderer not
                            // having started yet, so polling and the state query continue.
                            // Otherwise the state query loop ends here.
                            if (client.startingUp) {
                                client.playing = true;
                                client.scheduleStatusPoll();
                            } else {
                                client.onPlaybackStopped();
                                return;
                            }
                        } else if (state.equals(STATE_PAUSED)) {
                            Logger.debug(LOG_TAG, "state" + "------> PAUSED ");
                            // Only the position poll stops here; the state query goes on below.
                            if (client.playerListener != null && client.playing) {
                                client.playerListener.onPause();
                            }
                            client.playing = false;
                            client.cancelPositionPoll();
                        }
                    }
                    // PLAYING, REL_TIME, PAUSED, STOPPED in the startup window, empty or unknown
                    // states all keep the loop alive with another query 1 s later.
                    client.scheduleStateQuery(1);

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 厂商UPnP回调监听
     */
    private EventListener upnpEventListener = new EventListener() {
        @Override
        public void eventNotifyReceived(String uuid, long seq, String name, String value) {
            Logger.debug(LOG_TAG, " eventNotifyReceived" + "  " + "uuid:" + uuid + " "
                    + "seq:" + seq + " " + "varName:" + name + " " + "value:" + value);
            if (!TextUtils.isEmpty(value)) {
                if (value.contains(STATE_PLAYING)) {
                    playing = true;
                    scheduleStatusPoll();
                    if (playerListener != null) {
                        playerListener.onStart();
                    }
                } else if (value.contains(STATE_PAUSED)) {
                    playing = false;
                    if (playerListener != null) {
                        playerListener.onPause();
                    }
                } else if (value.contains(STATE_STOPPED)) {
                    onPlaybackStopped();
                }
            }
        }
    };

    /**
     * 设备播放停止回调
     */
    private void onPlaybackStopped() {
        // When release came first, with stop-on-release, this is where the worker thread is
        // finally torn down. Completion requires a known duration and at most 5 s left: 180 with
        // position 176 gives onCompletion, position 100 gives onStop, and duration 0 always gives
        // onStop.
        if (released) {
            releaseHandlers();
        }
        playing = false;
        cancelPositionPoll();
        cancelStateQuery();
        if (playerListener != null) {
            if (durationSeconds - positionSeconds <= 5 && durationSeconds > 0) {
                playerListener.onCompletion();
            } else {
                playerListener.onStop();
            }
        }
    }


}
