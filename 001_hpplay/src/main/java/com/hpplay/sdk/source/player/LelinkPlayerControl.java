/*
 * Drives playback of a pushed URL or a mirror session on a network receiver. start() opens a
 * MirrorDevice connection and a HeartbeatClient. The connect callback, or the upgrade reply on the
 * heartbeat channel, triggers the play request. Pause, resume, seek, stop and volume commands then
 * go out as plist bodies behind headers from buildHeader. State reports that arrive through
 * resultCallback set the playing and paused flags and notify the listener. A main-looper Handler
 * runs the timed events: the 1 s position poll, the 3 s play timeout and the 500 ms start and
 * pause notifications.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.mirror.AudioFactory;
import com.hpplay.sdk.source.protocol.BodyBuilder;
import com.hpplay.sdk.source.protocol.HeartbeatClient;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResponseCallback;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

public class LelinkPlayerControl extends BaseLelinkPlayer {

    private static final String TAG3 = "NewLelinkPlayerControl";

    /**
     * Message codes for the main-looper handler. Each scheduling helper removes its own code
     * before posting, so at most one message of a kind is pending.
     */
    private static final int MSG_GET_DURATION = 120;
    private static final int MSG_SEEK = 130;
    private static final int MSG_PAUSE = 140;
    private static final int MSG_START = 150;
    private static final int MSG_PLAY_TIMEOUT = 151;
    private static final int MSG_RECONNECT = 152;
    private static final int MSG_UPGRADE = 153;
    /**
     * Posted by whichever side of the handshake finishes second: the connect callback or the
     * upgrade reply.
     */
    private static final int MSG_CONNECTED = 154; // connection is ready, send the play request

    /**
     * Delay between position polls. Each reply to a poll schedules the next one, so polls run at
     * most once a second while playing.
     */
    private final static int DURATION_DELAY_MS = 1000;

    private static final String STATE_PLAYING = "playing";
    private static final String STATE_STOPPED = "stopped";
    private static final String STATE_LOADING = "loading";
    private static final String STATE_PAUSED = "paused";
    private static final String STATE_ERROR = "error";
    private static final String STATE_ENDED = "ended";

    private static final String SWITCHING_PROTOCOLS = "Switching Protocols";
    private static final String KEY_STOP_TYPE = "stoptype";
    private static final String KEY_STATE = "state";
    private static final String KEY_REASON = "reason";
    private static final String STOP_PHOTO_HIDE = "photohide";
    private static final String STOP_MEDIA_COMPLETION = "media_completion";
    private static final String STOP_PHONE_VIDEO_HIDE = "phonevideohide";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_POSITION = "position";
    private static final String KEY_READY_TO_PLAY = "readyToPlay";
    /**
     * Command channel. Play, pause, seek, stop and volume requests are sent here and answered
     * through ResponseCallback. releaseResources sets it to null, and the command methods check
     * for null before sending.
     */
    private MirrorDevice connection = new MirrorDevice();
    /**
     * Heartbeat channel, rebuilt in start() according to the "htv" extra. It carries the reverse
     * upgrade request, and its replies go to resultCallback.
     */
    private HeartbeatClient client;
    private Handler handler;
    /**
     * Last duration and position from a poll reply or a reverse report. They are only overwritten
     * when both values are above zero.
     */
    private float duration = 0;
    private float position = 0;
    private int mediaType;
    /**
     * True between a "playing" state report and any pause, stop, error or loading. parseDuration
     * stops the poll loop once this is false.
     */
    private boolean playing = false;
    /**
     * Set only by a "paused" state report and cleared by a "playing" one. pause() and resume() use
     * it to refuse a command that would repeat the current state.
     */
    private boolean paused = false;
    /**
     * Taken from the "lelinkport" extra. If that extra is missing or not a number, the error is
     * logged and the port stays 0.
     */
    private int port;
    private String imei = "";
    /**
     * Starts at -1, so the first header built carries sequence 0, the next 1, and so on for every
     * request this player sends.
     */
    private int sequence = -1;
    /**
     * Set when the upgrade reply arrives before the command connection is up. The connect callback
     * then posts MSG_CONNECTED itself.
     */
    private boolean waitingConnect = false;
    /**
     * Passed to the connection and heartbeat for "htv" values 1 and 2. start() replaces it with
     * the player option 65542 when that option is present.
     */
    private String option = "000000";

    @Override
    public void setup(Context c, BrowserInfo connectParams, LelinkServiceInfo serviceInfo) {
        // Reads the session value and the port, each in its own try block, so a failure in one
        // leaves that field at its default and setup goes on. The handler is created here, so
        // setup must run before start() or any command.
        super.setup(c, connectParams, serviceInfo);
        try {
            imei = Session.getInstance().getIMEI();
        } catch (Exception e) {
            Logger.error(TAG3, e);
        }
        try {
            port = Integer.valueOf((String) connectParams.getExtras().get("lelinkport"));
        } catch (Exception e) {
            Logger.error(TAG3, e);
        }
        Logger.info(TAG3, "===>" + port);
        initHandler();
        mirrorManager = AudioFactory.getMirrorManager(c);
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    private void initHandler() {
        // Bound to the main looper, so every delayed event and listener callback posted through it
        // runs on the main thread. The outer try/catch logs any exception, so a failing message
        // never leaves the handler.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {

                        case MSG_GET_DURATION:
                            Logger.debug(TAG3, "-------------> play state " +
                                    "" + playing);
                            // Builds a playbackInfo request with no body. A reply ending in
                            // "failed" is dropped, and since parseDuration is then never called
                            // the poll loop stops there.
                            String reqHeader = buildHeader(new RequestBuilder().
                                    playbackInfo(), 0);
                            Logger.debug(TAG3, "----------- handler start get duration  ----------");
                            connection.send(new ResponseCallback() {

                                @Override
                                public void onResult(String result) {
                                    Logger.debug(TAG3, playing + "  get dration result-->" +
                                            result);
                                    if (result.endsWith("failed")) {
                                        return;
                                    }
                                    parseDuration(result);
                                }
                            }, reqHeader.getBytes());
                            break;
                        case MSG_SEEK:
                            // Runs 300 ms after the last seekTo call. msg.arg1 carries the target
                            // position. Whatever the reply, the callback restarts the position
                            // poll.
                            String seekParam = new BodyBuilder().
                                    put("type", "position").
                                    put("uuid", Session.getInstance().getPushUri()).
                                    put("seek-position", msg.arg1).
                                    build();
                            String seekHeader = buildHeader(new RequestBuilder().
                                    seek(), seekParam.getBytes().length);
                            String seekBody = seekHeader + seekParam;
                            connection.send(new ResponseCallback() {
                                @Override
                                public void onResult(String result) {
                                    requestDuration();
                                    Logger.debug(TAG3, "seek callback result-->" + result);
                                    if (result.contains("200")) {
                                    }
                                }
                            }, seekBody.getBytes());
                            break;
                        case MSG_PAUSE:
                            if (playerListener != null)
                                playerListener.onPause();
                            break;
                        case MSG_START:
                            // Reports the push as sent before telling the listener that playback
                            // started.
                            reportPushSend(1);
                            if (playerListener != null)
                                playerListener.onStart();
                            break;
                        case MSG_PLAY_TIMEOUT:
                            reportError(0, 210010, 210012);
                            break;
                        case MSG_UPGRADE:
                            if (null != client) {
                                client.start();
                            }
                            break;
                        case MSG_CONNECTED:
                            // Both handshake paths meet here, so startPlayback runs on the main
                            // thread.
                            startPlayback();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Logger.error(TAG3, e);
                }
            }
        };
    }

    /**
     *解析时间位置参数
     */
    private void parseDuration(String data) {
        // Returning without calling requestDuration is what ends the poll loop once playback has
        // stopped or paused.
        if (!playing) {
            return;
        }

        if (!TextUtils.isEmpty(data)) {
            try {
                // The reply carries a header, which removeHeader strips before the plist is
                // parsed. A reply containing readyToPlay carries no timing, so it is skipped, but
                // polling still continues.
                NSDictionary root = (NSDictionary) PropertyListParser.parse(
                        HapplayUtils.removeHeader(data.getBytes()));
                if (!root.containsKey(KEY_READY_TO_PLAY)) {
                    String uiduration = "0";
                    String strPosition = "0";
                    if (root.containsKey(KEY_DURATION)) {
                        uiduration = root.objectForKey(KEY_DURATION).toString();
                    }
                    if (root.containsKey(KEY_POSITION)) {
                        strPosition = root.objectForKey(KEY_POSITION).toString();
                    }
                    try {
                        // Both values must be positive. For example, duration "300.0" and position
                        // "12.5" give onPositionUpdate(300, 12), because the cast to int
                        // truncates. A position of "0" sends no update.
                        if (Float.valueOf(uiduration) > 0 && Float.valueOf(strPosition) > 0) {
                            if (handler != null && handler.hasMessages(MSG_GET_DURATION))
                                handler.removeMessages(MSG_GET_DURATION);
                            duration = Float.valueOf(uiduration);
                            position = Float.valueOf(strPosition);
                            if (playerListener != null) {
                                Logger.debug(TAG3, "reverse to uiduration : " + uiduration +
                                        "position : " + strPosition);
                                playerListener.onPositionUpdate((int) duration,
                                        (int) position);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG3, e);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG3, e);
            }
        }
        // Every handled reply schedules the next poll one second later, which keeps the loop
        // running while playing is true.
        requestDuration();
    }

    @Override
    public synchronized void start() {
        // Resets per-play state. A new session id is made, every pending handler message from a
        // previous play is dropped, and the old connection and heartbeat are closed before new
        // ones open.
        waitingConnect = false;
        sessionId = ChannelOptions.createSessionId();
        mediaType = playerInfo.getType();
        handler.removeCallbacksAndMessages(null);
        playing = false;
        Object obj = playerInfo.getOption(65542, null);
        if (null != obj) {
            option = obj.toString();
        }
        connection.disconnect();
        if (client != null) {
            client.stop();
        }
        // Mirroring (type 2) skips the connection and heartbeat setup and goes straight to
        // startPlayback's mirror check.
        if (2 == mediaType) {
            Logger.debug(TAG3, "mirror play check");
            startPlayback();
        } else {
            sendPlayInfo();
            // The "htv" extra picks the connection form. "0" uses plain IP and port. "1" and "2"
            // also pass sessionId and option. Any other value opens no new connection.
            if (!TextUtils.isEmpty((CharSequence) connectParams.getExtras().get("htv"))) {
                switch ((String) connectParams.getExtras().get("htv")) {
                    case "0":
                        client = new HeartbeatClient(connectParams.getIp(), port);
                        connection.connect(connectParams.getIp(), port, connectCallback);
                        break;
                    case "1":
                    case "2":
                        client = new HeartbeatClient(connectParams.getIp(), port,
                                sessionId, option);
                        connection.connect(connectParams.getIp(), port, sessionId,
                                option, connectCallback);
                        break;
                }
            }
            // Sent after connect() is started. Its "Switching Protocols" reply and the connect
            // callback can arrive in either order, and waitingConnect handles both orders.
            sendUpgradeEvent();
        }
    }

    private void sendPlayInfo() {
        // Sends the play info bean through the session when a header, a loop mode other than -1 or
        // a bean is set. The media asset is sent separately as kind 2. Both are stamped with the
        // current push URI, and the bean also with sessionId.
        if (!TextUtils.isEmpty(playerInfo.getHeader())
                || -1 != playerInfo.getLoopMode()
                || null != playerInfo.getPlayInfoBean()) {
            PlayerInfoBean bean = playerInfo.getPlayInfoBean();
            bean.setHeader(playerInfo.getHeader());
            bean.setManifestVer(1);
            bean.setSessionId(sessionId);
            bean.setLoopMode(playerInfo.getLoopMode());
            bean.setUri(Session.getInstance().getPushUri());
            if (null != session) {
                session.sendRelevantInfo(relevantInfoListener, 1, new Object[]{bean});
            }
        }
        if (null != playerInfo.getMediaAsset()) {
            playerInfo.getMediaAsset()
                    .setUri(Session.getInstance().getPushUri());
            if (null != session) {
                session.sendRelevantInfo(relevantInfoListener, 2, new Object[]{playerInfo.getMediaAsset()});
            }
        }
    }

    /**
     * Only logs the result of each relevant-info send.
     */
    IRelevantInfoListener relevantInfoListener = new IRelevantInfoListener() {
        @Override
        public void onSendRelevantInfoResult(int option, String resp) {
            Logger.debug(TAG3, "option : " + option + " result : " + resp);
        }
    };

    /**
     * "success" posts MSG_CONNECTED only if the upgrade reply already arrived (waitingConnect).
     * Otherwise the later upgrade reply posts it. "603" and "453" report distinct errors. Any
     * other result posts the play timeout at once, which reports the failure without waiting 3 s.
     */
    MirrorDevice.ProtocolResultCallback connectCallback = new MirrorDevice.ProtocolResultCallback() {
        @Override
        public void onResult(String result) {
            Logger.info(TAG3, "connect callback " + result);
            if (result.equals("success")) {
                if (waitingConnect) {
                    if (handler != null)
                        handler.sendEmptyMessage(MSG_CONNECTED);
                }
            } else if (result.equals("603")) {
                if (playerListener != null) {
                    playerListener.onError(210010, 211026);
                }

            } else if (result.equals("453")) {
                if (playerListener != null) {
                    playerListener.onError(210010, 211027);
                }
            } else if (!result.equals("success")) {
                if (handler != null)
                    handler.sendEmptyMessage(MSG_PLAY_TIMEOUT);
            }
        }
    };

    private void startPlayback() {
        // Stops any poll still pending before a new play request goes out.
        handler.removeMessages(MSG_GET_DURATION);
        switch (mediaType) {
            case 2:
                startMirrorCheck(option);
                break;
            case 101:
            case 102:
            case 103:
                // A running mirror is stopped before a URL is pushed. The 3 s timeout is armed
                // before sending, so a missing or failed reply ends in reportError.
                if (mirrorStarted) {
                    stopMirroring();
                }
                scheduleTimeout();
                sendPlayUrl();
                break;
        }
    }

    private void sendUpgradeEvent() {
        // Builds a reverse event request asking for a connection upgrade, with content length 0.
        // Its reply arrives in resultCallback.
        byte[] request = new RequestBuilder().reverse().begin().
                userAgent("HappyCast5,0/500.0")
                .deviceId("0x" + Session.getInstance().getMac())
                .sessionId(sessionId).purpose("event")
                .connection("Upgrade").contentLength("0").buildBytes(true);
        client.send(resultCallback, request);
        handler.removeMessages(MSG_UPGRADE);
        // Starts the heartbeat after 50 ms for type 103 and after 600 ms for other types. Removing
        // first keeps a repeated start() from starting it twice.
        handler.sendEmptyMessageDelayed(MSG_UPGRADE, mediaType == 103 ? 50 : 600);
    }

    void sendPlayUrl() {
        // Mirror sessions and empty URLs send nothing, so the 3 s timeout armed by startPlayback
        // fires for an empty URL.
        if (connection == null || mediaType == 2
                || TextUtils.isEmpty(playerInfo.getUrl())) {
            return;
        }

        String header = null;
        int pos = 0;
        // A start position of zero or less is sent as 0.
        if (playerInfo.getStartPosition() > 0) {
            pos = playerInfo.getStartPosition();
        }

        String innerPlayBody = null;
        // Type 101 is sent as "music" and 102 as "video", both with a start position. Every other
        // type reaching here (103) is sent as "image/url" with no start position.
        if (mediaType == 101
                || mediaType == 102) {
            String items = "items";
            String type = mediaType == 101 ?
                    "music" :
                    "video";
            innerPlayBody = new BodyBuilder().put("media-type", type)
                    .beginArray(items, 1).
                            putInArray(items, 0, "start-position", pos).
                            putInArray(items, 0, "uuid", Session.getInstance().getPushUri()).
                            putInArray(items, 0, "content-location", playerInfo.getUrl()).
                            endArray(items).build();
        } else {
            String items = "items";
            innerPlayBody = new BodyBuilder().
                    put("media-type", "image/url").
                    beginArray(items, 1).
                            putInArray(items, 0, "uuid", Session.getInstance().getPushUri()).
                            putInArray(items, 0, "content-location", playerInfo.getUrl()).
                            endArray(items).build();
        }
        // Content length is the byte count of the body as encoded by getBytes, which is the same
        // encoding used when the request is sent.
        header = buildHeader(new RequestBuilder().play(), innerPlayBody.getBytes().length);

        String connBody = header + innerPlayBody;
        Logger.info(TAG3, "content  :  " + innerPlayBody);

        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                Logger.info(TAG3, "send play order result-->" + result);
                // A reply containing "200" cancels the 3 s play timeout. Any other reply leaves
                // the timeout to report the failure.
                if (result.contains("200")) {
                    if (handler != null)
                        handler.removeMessages(MSG_PLAY_TIMEOUT);
                }
            }
        }, connBody.getBytes());
    }

    /**
     * Every call increments the sequence, so each request gets the next number even if it is never
     * sent. paramLen must equal the byte length of the body that is appended.
     */
    public String buildHeader(RequestBuilder builder, int paramLen) {
        sequence++;
        return builder.begin().userAgent("HappyCast5,0/500.0").contentType("application/plist+xml")
                .deviceId("0x" + Session.getInstance().getMac())
                .sessionId(sessionId).uid(Session.getInstance().getUID()).
                        sequence("" + sequence).contentLength(paramLen + "").build(true);
    }

    @Override
    public void pause() {
        // Only the paused flag from state reports blocks a second pause. On a "200" reply, playing
        // is cleared at once and onPause follows 500 ms later through MSG_PAUSE.
        if (connection == null || paused) {
            return;
        }
        handler.removeMessages(MSG_GET_DURATION);
        String param = new BodyBuilder()
                .put("uuid", Session.getInstance().getPushUri()).build();
        String header = buildHeader(new RequestBuilder().pause(), param.getBytes().length);
        String body = header + param;
        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    playing = false;
                    schedulePause();
                } else {
                    reportError(2, 210020, 210012);
                }
                Logger.info(TAG3, "pause result-->" + result);
            }
        }, body.getBytes());
    }

    @Override
    public void resume() {
        // Only sent while a state report says paused. On "200", onStart follows 500 ms later. The
        // playing flag itself waits for the next "playing" state report.
        if (connection == null || !paused) {
            return;
        }
        String param = new BodyBuilder()
                .put("uuid", Session.getInstance().getPushUri()).build();
        String header = buildHeader(new RequestBuilder().resume(), param.getBytes().length);
        String body = header + param;
        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    scheduleStart();
                } else {
                    reportError(2, 210040, 210012);
                }

                Logger.info(TAG3, "resume result-->" + result);
            }
        }, body.getBytes());
    }

    @Override
    public void seekTo(int position) {
        if (connection == null) {
            return;
        }
        // Debounces seeks: each call replaces the pending MSG_SEEK, so calls within 300 ms of each
        // other send only the last position. The poll is paused until the seek reply restarts it.
        handler.removeMessages(MSG_GET_DURATION);
        handler.removeMessages(MSG_SEEK);
        handler.sendMessageDelayed(Message.obtain(null, MSG_SEEK, position, 0), 300);
    }

    @Override
    public void setVolume(int percent) {
        // Volume commands are sent only while playing or paused. percent is sent unchanged as the
        // property value.
        if (connection == null || (!playing && !paused)) {
            return;
        }
        String param = new BodyBuilder().put("prop-type", "volume")
                .put("value", percent).build();
        String header = buildHeader(new RequestBuilder().setProperty(), param.getBytes().length);
        String body = header + param;
        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                Logger.info(TAG3, "result-->" + result);
                if (!result.contains("200")) {
                    //do nothing.
                }
            }
        }, body.getBytes());
    }

    @Override
    public void addVolume() {
        // Asks the receiver for one volume step up, without a target value.
        if (connection == null || (!playing && !paused)) {
            return;
        }
        String param = new BodyBuilder().put("type", "volume")
                .put("event", "increase").build();
        String header = buildHeader(new RequestBuilder().action(), param.getBytes().length);
        String body = header + param;
        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                Logger.info(TAG3, "addVolume result-->" + result);
                if (result.contains("200")) {
                    //do nothing.
                }
            }
        }, body.getBytes());
    }

    @Override
    public void subVolume() {
        // Asks the receiver for one volume step down, without a target value.
        if (connection == null || (!playing && !paused)) {
            return;
        }
        String param = new BodyBuilder().put("type", "volume")
                .put("event", "decrease").build();
        String header = buildHeader(new RequestBuilder().action(), param.getBytes().length);
        String body = header + param;
        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                Logger.info(TAG3, "subVolume result-->" + result);
                if (result.contains("200")) {
                    //do nothing.
                }
            }
        }, body.getBytes());
    }

    @Override
    public void stop() {
        // A running mirror is stopped locally and no stop request is sent, so onStop does not fire
        // on this path.
        if (mirrorStarted) {
            stopMirroring();
            return;
        }
        Logger.info(TAG3, "stop00---" + sessionId);
        if (connection == null) {
            return;
        }
        try {
            if (client != null) {
                client.stop();
            }
            handler.removeMessages(MSG_GET_DURATION);
            String mediaTypeStr = "";
            // Maps the media type back to the string used in the play request. Types outside 101
            // to 103, such as 0 after a stop, send an empty media-type.
            switch (mediaType) {
                case 101:
                    mediaTypeStr = "music";
                    break;
                case 102:
                    mediaTypeStr = "video";
                    break;
                case 103:
                    mediaTypeStr = "image/url";
                    break;
            }
            String param = new BodyBuilder().put("media-type", mediaTypeStr)
                    .put("uuid", Session.getInstance().getPushUri()).build();
            String header = buildHeader(new RequestBuilder().stop(), param.getBytes().length);
            String body = header + param;
            connection.send(new ResponseCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        Logger.info(TAG3, "stop result-->" + result);
                        // Clears mediaType so a later stop or report no longer refers to the old
                        // media. When release() chose stop, teardown runs only here after the
                        // reply, so the connection stays open until the stop has been answered.
                        mediaType = 0;
                        if (playerListener != null)
                            playerListener.onStop();
                    } catch (Exception e) {
                        Logger.error(TAG3, e);
                    }
                    if (released) {
                        releaseResources();
                    }
                }
            }, body.getBytes());
        } catch (Exception e) {
            Logger.error(TAG3, e);
        }

    }

    @Override
    public synchronized void release() {
        super.release();
        // DeviceConfig decides between stopping first (teardown after the stop reply) and tearing
        // down at once.
        if (DeviceConfig.isStopOnRelease()) {
            stop();
        } else {
            releaseResources();
        }

    }

    private void releaseResources() {
        // Handler, connection and client become null. The handler is emptied before it is dropped,
        // so no delayed poll, timeout or notification fires after release.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (client != null) {
            client.stop();
            client = null;
        }
        playing = false;
    }

    @Override
    public void sendDanmaku(Object object) {
        // Danmaku are sent through the session as kind 6 with the current push URI, and their
        // properties as kind 5. Nothing is sent when session is null.
        if (null != session) {
            session.sendRelevantInfo(relevantInfoListener, 6, new Object[]{object, Session.getInstance().getPushUri()});
        }
    }

    @Override
    public void sendDanmakuProperty(DanmakuPropertyBean danmakuPropertyBean) {
        if (null != session) {
            session.sendRelevantInfo(relevantInfoListener, 5, new Object[]{danmakuPropertyBean});
        }
    }

    @Override
    public void setOption(int option, Object... args) {
    }

    synchronized void requestDuration() {
        // Images (type 103) are never polled. Removing before posting keeps at most one poll
        // pending, one DURATION_DELAY_MS ahead.
        if (handler == null || mediaType == 103) {
            return;
        }
        Logger.info(TAG3, "get duration -->" + playing);
        try {
            handler.removeMessages(MSG_GET_DURATION);
            handler.sendEmptyMessageDelayed(MSG_GET_DURATION, DURATION_DELAY_MS);
        } catch (Exception e) {
            Logger.error(TAG3, e);
        }
    }

    void stopDurationPolling() {
        // Used on every stop, completion and error report. Clearing playing also makes any poll
        // reply still in flight end the loop in parseDuration.
        playing = false;
        if (null != client) {
            client.stop();
        }
        if (handler != null) {
            Logger.info(TAG3, "stop get duration -->" + playing);

            handler.removeMessages(MSG_GET_DURATION);
        }
    }

    public void stopMirroring() {
        // Clears the flag before stopping the mirror, so a later stop() sends the normal stop
        // request instead.
        mirrorStarted = false;
        if (null != mirrorManager) {
            mirrorManager.stopMirror();
        }
    }

    /**
     * Handles every reply on the heartbeat channel. The upgrade reply is recognised by "Switching
     * Protocols". If the command connection is already up, playback is started. If not,
     * waitingConnect hands the start to connectCallback. All other messages are state reports.
     */
    ResponseCallback resultCallback = new ResponseCallback() {
        @Override
        public void onResult(String result) {
            if (result.contains(SWITCHING_PROTOCOLS)) {
                if (connection != null && connection.isConnected()) {
                    handler.sendEmptyMessage(MSG_CONNECTED);
                } else {
                    waitingConnect = true;
                }
                return;
            }
            handleResponse(result);
        }

        // Checks run in a fixed order: a raw "photohide" substring, then timing, then stoptype,
        // then state. An earlier return skips the later checks. Unlike parseDuration, the data is
        // parsed as a plist without stripping a header.
        private synchronized void handleResponse(String data) {
            Logger.debug(TAG3, "---------------->" + data);
            if (data.contains(STOP_PHOTO_HIDE)) {
                if (playerListener != null)
                    playerListener.onStop();
                Logger.info(TAG3, "on PHOTO_HIDE");
                stopDurationPolling();
                return;
            }
            NSDictionary rootDict = null;
            try {
                rootDict = (NSDictionary) PropertyListParser.parse(data.getBytes());
            } catch (Exception e) {
                Logger.error(TAG3, e);
            }
            if (rootDict == null) {
                return;
            }
            String duration = "0", position = "0";
            if (rootDict.containsKey(KEY_DURATION)) {
                duration = rootDict.objectForKey(KEY_DURATION).toString();
            }
            if (rootDict.containsKey(KEY_POSITION)) {
                position = rootDict.objectForKey(KEY_POSITION).toString();
            }

            try {
                // Same rule as parseDuration: both values must be above zero. A reverse report
                // that updates the position also cancels the pending poll.
                if (Integer.valueOf(duration) > 0 && Integer.valueOf(position) > 0) {
                    if (handler != null && handler.hasMessages(MSG_GET_DURATION))
                        handler.removeMessages(MSG_GET_DURATION);
                    LelinkPlayerControl.this.duration = Float.valueOf(duration);
                    LelinkPlayerControl.this.position = Float.valueOf(position);
                    if (playerListener != null) {
                        Logger.info(TAG3, "reverse to uiduration : " + duration + "position : " + position);
                        playerListener.onPositionUpdate((int) LelinkPlayerControl.this.duration, (int) LelinkPlayerControl.this.position);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG3, e);
            }

            if (rootDict.containsKey(KEY_STOP_TYPE)) {
                mediaType = 0;
                String stoptype = rootDict.objectForKey(KEY_STOP_TYPE).toString();
                // A completion returns only when a listener is set. With no listener, the message
                // falls through to the state check below.
                if (TextUtils.equals(stoptype, STOP_MEDIA_COMPLETION)) {
                    if (playerListener != null) {
                        playerListener.onCompletion();
                        Logger.info(TAG3, "on completion");
                        stopDurationPolling();
                        return;
                    }

                } else if (TextUtils.equals(stoptype, STOP_PHONE_VIDEO_HIDE)) {

                    if (playerListener != null) {
                        playerListener.onStop();
                    }
                    Logger.info(TAG3, "on stop");
                    stopDurationPolling();
                    return;
                }
            }

            if (rootDict.containsKey(KEY_STATE)) {
                String state = rootDict.objectForKey(KEY_STATE).toString();
                switch (state) {
                    case STATE_PLAYING:
                        // Only the change from not playing to playing schedules onStart and
                        // restarts polling. Repeated "playing" reports only refresh the flags.
                        if (!LelinkPlayerControl.this.playing) {
                            scheduleStart();
                            requestDuration();
                        }
                        LelinkPlayerControl.this.paused = false;
                        LelinkPlayerControl.this.playing = true;
                        Logger.debug(TAG3, "--- PLAYING ---");
                        break;
                    case STATE_PAUSED:
                        Logger.debug(TAG3, "PAUSED " + playing);
                        // onPause is scheduled only on a change from playing, so a repeated
                        // "paused" report does not notify twice.
                        if (LelinkPlayerControl.this.playing) {
                            schedulePause();
                        }
                        LelinkPlayerControl.this.paused = true;
                        LelinkPlayerControl.this.playing = false;
                        break;
                    case STATE_STOPPED:
                        mediaType = 0;
                        // A "stopped" report with reason "ended" is reported as completion. Any
                        // other reason is reported as a stop. Both paths stop the poll and the
                        // heartbeat.
                        if (rootDict.containsKey(KEY_REASON) &&
                                TextUtils.equals(rootDict.objectForKey(KEY_REASON).toString(), STATE_ENDED)) {
                            if (playerListener != null) {
                                playerListener.onCompletion();
                            }
                            stopDurationPolling();
                            return;
                        } else {
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                        }
                        Logger.debug(TAG3, "state on stop---------");
                        stopDurationPolling();
                        break;
                    case STATE_ERROR:
                        Logger.info(TAG3, "ERROR");

                        stopDurationPolling();
                        break;
                    case STATE_LOADING:
                        // Clearing playing lets the next "playing" report fire onStart again and
                        // ends the poll loop until then.
                        LelinkPlayerControl.this.playing = false;
                        if (playerListener != null) {
                            playerListener.onLoading();
                        }
                        Logger.debug(TAG3, "LOADING");
                        break;
                }
            }
        }
    };

    /**
     * Cancelling the play timeout here means a "playing" report or a successful resume counts as a
     * confirmed start. onStart is posted 500 ms later.
     */
    void scheduleStart() {
        if (null != handler) {
            handler.removeMessages(MSG_START);
            handler.removeMessages(MSG_PLAY_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_START, 500);
        }
    }

    void scheduleTimeout() {
        if (null != handler) {
            handler.removeMessages(MSG_PLAY_TIMEOUT);
            // Fires reportError after 3 s unless a "200" play reply or scheduleStart removes it
            // first.
            handler.sendEmptyMessageDelayed(MSG_PLAY_TIMEOUT, 3 * 1000);
        }
    }

    void schedulePause() {
        // Delays onPause by 500 ms, and a newer call replaces the pending notification.
        if (null != handler) {
            handler.removeMessages(MSG_PAUSE);
            handler.sendEmptyMessageDelayed(MSG_PAUSE, 500);
        }
    }
}
