package com.hpplay.sdk.source.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.PhotoControInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.PictureUtil;
import com.hpplay.sdk.source.mirror.AudioFactory;
import com.hpplay.sdk.source.protocol.ConnectRequestBuilder;
import com.hpplay.sdk.source.protocol.DataResultCallback;
import com.hpplay.sdk.source.protocol.Heartbeat;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.ParamsBuilder;
import com.hpplay.sdk.source.protocol.ResponseCallback;
import com.hpplay.sdk.source.util.ChannelOptions;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Keeps per-receiver connection and playback state in mutable fields that are shared by caller
 * threads, connection callbacks, the main-looper handler and the picture worker thread.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlayerControl extends BaseLelinkPlayer {

    private static final String LOG_TAG = "LelinkPlayerControl";

    /**
     * The codes below are the `what` values of the main-looper handler. Each scheduling helper
     * removes a pending code before posting it again, so at most one message of each code waits in
     * the queue.
     */
    private static final int MSG_SEEK = 130;               // seek to position
    private static final int MSG_DURATION = 120;            // query the duration
    private static final int MSG_PAUSE = 140;
    private static final int MSG_START = 150;
    private static final int MSG_STOP_CHECK = 151;
    private static final int MSG_SWITCH = 152;
    private static final int MSG_HEARTBEAT = 153;
    private static final int MSG_RECONNECT = 154;

    /**
     * Multiplier for the polling delay: 1 * 1000 gives a one-second gap between progress queries.
     */
    private static final int UNIT_MS = 1000;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. On dongle receivers, a local picture file larger than
     * this is scaled down to screen size instead of being decoded at full size.
     */
    private static final int MAX_FILE_SIZE = 8 * 1024 * 1024;
    /**
     * Carries play, pause, resume, seek, progress queries, stop, picture uploads and photo
     * control. releaseResources sets it to null, which is why the public commands check it for
     * null first.
     */
    private MirrorDevice controlSender = new MirrorDevice();
    /**
     * Used only by screenShot; it disconnects after each reply.
     */
    private MirrorDevice screenSender = new MirrorDevice();
    /**
     * setup sets this to null unless the receiver's version digits start below '6' and a port is
     * given. While null, every volume command goes over controlSender.
     */
    private MirrorDevice volumeSender = new MirrorDevice();
    /**
     * Created in setup with the receiver address and port. It holds the event subscription whose
     * messages reach stateCallback.
     */
    private Heartbeat heartbeat;
    private Handler handler;

    /**
     * Whole numbers, cut down from the receiver's reported values. They are shared between the
     * polling path (parseProgress) and the event path (handleState).
     */
    private int position = 0;
    private int duration = 0;
    /**
     * Becomes true only through a "playing" event or a successful resume. While it is false,
     * parseProgress drops replies and does not reschedule, so the polling loop stops.
     */
    private boolean playing = false;
    /**
     * Empty unless setup reads it from the session; it is sent in the extended headers of play and
     * picture requests.
     */
    private String imei = "";
    /**
     * Copied from playerInfo on each start(); it selects the branch in dispatchPlay and guards the
     * type-specific methods.
     */
    private int mediaType;
    /**
     * Left at 0 when the receiver extras lack a numeric port. Heartbeat, the control link and the
     * screenshot link are still opened against it.
     */
    private int airplayPort;
    private String deviceIp;
    /**
     * Used by pause, resume and photo control. setup replaces it for two channel versions.
     */
    private String userAgent = "MediaControl/1.0";
    /**
     * Set from the start options. It is replaced by a digest (play) or an authorization value
     * (picture) just before sending, and that result is stored back into this field.
     */
    private String password = null;
    /**
     * Fixed session id sent only by setVolume; the other requests use the sessionId made on each
     * start().
     */
    private static final String UUID = "1bd6ceeb-fffd-456c-a09c-996053a7a08c";
    /**
     * The four auth fields stay null until a 401 reply to a play or picture request fills them.
     * sendPictureData reads them to build its authorization value.
     */
    private String authMethod;
    private String authUri;
    private String authNonce;
    private String authRealm;
    private String channel;
    private boolean isDongle;
    /**
     * Work queue shared with threadPool. It outlives pool recreation, ensureThreadPool trims it,
     * and stop() clears it.
     */
    private BlockingQueue taskQueue = new LinkedBlockingDeque();
    private ThreadPoolExecutor threadPool;
    /**
     * stop() sets this to true and start() sets it back to false. PictureTask checks it after
     * encoding so that an image finished after stop() is not uploaded.
     */
    private boolean stopped = false;

    /**
     * Reads the device identity and the receiver extras, may open the separate volume link, then
     * creates the heartbeat and the handler. start() needs deviceIp, airplayPort and handler, so
     * this must run first.
     */
    @Override
    public void setup(Context context, BrowserInfo receiver, LelinkServiceInfo addrInfo) {
        super.setup(context, receiver, addrInfo);
        try {
            // If the session lookup fails, the error is logged and imei stays as the empty string.
            imei = Session.getInstance().getIMEI();
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
        // If "airplay" is missing or not a number, the exception skips the volume setup below.
        // volumeSender then stays as the unconnected instance created with the object, and
        // airplayPort stays 0.
        try {
            channel = (String) receiver.getExtras().get("channel");
            // A channel containing either version string switches the user agent that pause,
            // resume and photo control send.
            if (!TextUtils.isEmpty(channel) && (channel.contains("5.0.1.6") ||
                    channel.contains("5.2.1.1"))) {
                userAgent = "HappyCast3,1";
            }
            if (!TextUtils.isEmpty(channel) && channel.contains("dongle")) {
                isDongle = true;
            }
            airplayPort = Integer.valueOf((String) receiver.getExtras().get("airplay"));
            //create connections for volume control
            String numsInString = HapplayUtils.getNumsInString(channel);
            Logger.info(LOG_TAG, "version nums : " + numsInString);
            if (!TextUtils.isEmpty(numsInString) && numsInString.charAt(0) < '6') {
                String lelinkPort = (String) receiver.getExtras().get("lelinkport");
                if (!TextUtils.isEmpty(lelinkPort)) {
                    // The connect callback sets volumeSender to null on any state other than
                    // "success". Until it runs, volume commands go to a link that may not be
                    // connected yet.
                    volumeSender.connect(receiver.getIp(), Integer.valueOf(lelinkPort), new MirrorDevice.ProtocolResultCallback() {
                        @Override
                        public void onResult(String state) {
                            Logger.info(LOG_TAG, "mControlProtocolSender connect state --> " + state);
                            if (!TextUtils.equals(state, "success")) {
                                volumeSender = null;
                            }
                        }
                    });
                }
            } else {
                volumeSender = null;
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
        // These steps run even if the extras parsing above failed, so a heartbeat is still
        // created, possibly with port 0.
        deviceIp = receiver.getIp();
        Logger.debug(LOG_TAG, "===>" + airplayPort);
        heartbeat = new Heartbeat(receiver.getIp(), airplayPort);
        // The handler is bound to context, which super.setup assigned above.
        initHandler();

        // stopMirror() uses this manager to end mirroring.
        mirrorManager = AudioFactory.getMirrorManager(context);

    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * The handler runs on the main looper, so listener calls made from messages arrive on the UI
     * thread. Every case sits inside one try/catch, so a failed send is logged instead of being
     * thrown on the main thread.
     */
    private void initHandler() {
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case MSG_SEEK: {
                            // The request is built as a format string. String.format (called
                            // through the instance) puts msg.arg1, the position passed to seekTo,
                            // into it: seekTo(90) sends "90".
                            String seekReq = new ConnectRequestBuilder().scrub().contentLength("0").userAgent("MediaControl/1.0").sessionId(sessionId).buildString(true);
                            controlSender.send(new ResponseCallback() {
                                @Override
                                public void onResult(String result) {
                                    // seekTo removed any pending progress query, so polling is
                                    // started again here once the receiver answers.
                                    scheduleDurationQuery();
                                    Logger.debug(LOG_TAG, "seek callback result-->" + result);
                                    if (result.contains("200")) {

                                    }
                                }
                            }, seekReq.format(seekReq, msg.arg1 + "").getBytes());
                        }
                        break;

                        case MSG_DURATION: {
                            Logger.debug(LOG_TAG, "------------->");
                            // The reply goes to parseProgress, which schedules the next query.
                            // This forms a loop with a one-second gap that lasts while `playing`
                            // is true.
                            byte[] reqCmd = new ConnectRequestBuilder().playbackInfo().contentType("text/x-apple-plist+xml").contentLength("0").userAgent("MediaControl/1.0").sessionId(sessionId).buildBytes(true);
                            Logger.debug(LOG_TAG, "----------- handler start get duration  ----------");
                            controlSender.send(new ResponseCallback() {
                                @Override
                                public void onResult(String result) {
                                    Logger.debug(LOG_TAG, playing + "  get dration result-->" + result);
                                    parseProgress(result);
                                }
                            }, reqCmd);
                        }
                        break;
                        // This runs 500 ms after scheduleStartMessage; it reports the push with
                        // reportPushSend(1) and then tells the listener.
                        case MSG_START:
                            reportPushSend(1);
                            if (playerListener != null) {
                                playerListener.onStart();
                            }
                            break;
                        case MSG_PAUSE:
                            if (playerListener != null) {
                                playerListener.onPause();
                            }
                            break;
                        // This runs only if nothing removed the message within 3 seconds of
                        // scheduleStopCheck. scheduleStartMessage and a 200 or 401 play reply
                        // remove it.
                        case MSG_STOP_CHECK:
                            reportError(0, 210010, 210012);
                            break;
                        // Sends one heartbeat. This case does not post itself again;
                        // sendEventSubscribe posts it once, 500 ms after subscribing.
                        case MSG_HEARTBEAT:
                            if (heartbeat != null) {
                                heartbeat.sendHeartbeat();
                            }
                            break;
                        // stateCallback posts this when the event channel answers with "Switching
                        // Protocols", which runs dispatchPlay again on the main thread.
                        case MSG_RECONNECT:
                            dispatchPlay();
                            break;
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
            }

        };
    }

    /**
     * parse duration and position from a query result, report them to the listener
     * and schedule the next query
     */
    private void parseProgress(String result) {

        if (!playing) {
            return;
        }
        if (result.contains("duration:") && result.contains("position:")) {
            try {
                duration = (int) Float.parseFloat(result.substring(
                        result.lastIndexOf(":") + 1).trim());
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
                duration = 0;
            }

            try {
                String pos = result.substring(0, result.lastIndexOf("position"));
                position = (int) Float.parseFloat(pos.substring(pos.lastIndexOf(":") + 1).trim());
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
                position = 0;
            }
            if (playerListener != null) {
                Logger.debug(LOG_TAG, "post to ui");
                playerListener.onPositionUpdate(position, duration);
            }
        }
        scheduleDurationQuery();
    }

    /**
     * Synchronized on this player. Each call makes a new session id, and every later request
     * carries it.
     */
    @Override
    public synchronized void start() {
        this.sessionId = ChannelOptions.createSessionId();
        Logger.debug("ssid", sessionId);
        stopped = false;
        mediaType = playerInfo.getType();
        // A non-empty value for option 1048601 is used as the save path of a screenshot, and
        // nothing else starts.
        if (playerInfo.getOption(1048601) != null && !TextUtils.isEmpty(playerInfo.getOption(1048601).toString())) {
            screenShot(playerInfo.getOption(1048601).toString());
            return;
        }
        Object psw = playerInfo.getOption(65542, null);
        if (psw != null) {
            password = psw.toString();
        }
        // Type 103 reuses the already connected control link and skips reconnecting when option
        // 1048610 is true.
        if (mediaType == 103 && controlSender.isConnected()
                && (boolean) playerInfo.getOption(1048610)) {
            dispatchPlay();
        } else {
            // Otherwise the heartbeat and the control link are dropped first, so the connect below
            // starts from a closed link.
            disconnect();
            // Type 2 on a receiver that is not a dongle goes straight to mirroring and opens no
            // control link.
            if (2 == mediaType && !isDongle) {
                dispatchPlay();
            } else {
                // The connect result may arrive off the main thread. Type 2 posts dispatchPlay to
                // the handler on success and reports an error otherwise. Other types subscribe to
                // events on success, or arm the 3-second stop check on failure.
                controlSender.connect(deviceIp, airplayPort, new MirrorDevice.ProtocolResultCallback() {
                    @Override
                    public void onResult(String state) {
                        try {
                            if (2 == mediaType) {
                                if (handler != null && state.equals("success")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dispatchPlay();
                                        }
                                    });
                                } else {
                                    reportError(1, 210010, 210012);
                                }
                            } else {

                                if (TextUtils.equals(state, "success")) {
                                    if (handler != null) {
                                        sendEventSubscribe();
                                    }
                                } else {//timeout after 3 seconds;
                                    scheduleStopCheck();
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                        }
                    }
                });
                // This runs right after connect is requested, not after it completes.
                startPlaybackIfNeeded();
            }
        }
    }

    /**
     * Closes only the heartbeat and control links; the volume and screenshot links stay as they
     * are.
     */
    private void disconnect() {
        if (heartbeat != null) {
            heartbeat.disconnect();
        }
        controlSender.disconnect();
    }

    /**
     * Connects, sends one screenshot request and disconnects on the reply. Data with result 1 is
     * saved to path and reported as onInfo(300002, 300003). Empty data or a failed connect reports
     * onInfo(300002, 300004). A reply with any other result code reports nothing.
     */
    private void screenShot(final String path) {
        Logger.info(LOG_TAG, "startScreenShot ");
        screenSender.connect(deviceIp, airplayPort, new MirrorDevice.ProtocolResultCallback() {
            @Override
            public void onResult(String result) {
                Logger.info(LOG_TAG, "connect successful ");

                if (TextUtils.equals(result, "success")) {

                    byte[] reqContent = new ConnectRequestBuilder().screenshot().contentLength("0").userAgent("HappyCast3,1").sessionId(sessionId).buildBytes(true);

                    screenSender.send(new DataResultCallback() {
                        @Override
                        public void onDataResult(int result, byte[] data) {
                            super.onDataResult(result, data);
                            screenSender.disconnect();
                            Logger.info(LOG_TAG, "data call back " + (data == null));
                            if (result == 1) {
                                if (data != null && data.length > 0) {
                                    PictureUtil.savePicture(data, path);
                                    if (playerListener != null) {
                                        playerListener.onInfo(300002, 300003);
                                    }

                                } else {
                                    if (playerListener != null) {
                                        playerListener.onInfo(300002, 300004);
                                    }
                                }
                            }
                        }
                    }, reqContent);
                } else {
                    if (playerListener != null) {
                        playerListener.onInfo(300002, 300004);
                    }
                    Logger.info(LOG_TAG, "connect failed ");
                }
            }
        });

    }

    /**
     * Reports error (0, 210010, 22100) when the options carry a header, a loop mode other than -1,
     * or a media asset.
     */
    private void startPlaybackIfNeeded() {
        if (!TextUtils.isEmpty(playerInfo.getHeader()) || -1 != playerInfo.getLoopMode() || (playerInfo.getMediaAsset() != null)) {
            reportError(0, 210010, 22100);
        }

    }

    /**
     * Removes the pending progress query first, so polling from earlier playback stops. For types
     * 101 and 102, a successful play reply starts polling again.
     */
    private void dispatchPlay() {
        handler.removeMessages(MSG_DURATION);

        switch (mediaType) {
            case 101:
            case 102:
                if (mirrorStarted) {
                    stopMirror();
                }
                sendPlayRequest();
                // The stop check is armed after the request is sent. A 200 or 401 reply cancels
                // it; any other reply arms it again.
                scheduleStopCheck();
                break;
            case 103:
                handler.removeMessages(MSG_DURATION);
                if (mirrorStarted) {
                    stopMirror();
                }
                sendPicture();
                break;
            case 2:
                handler.removeMessages(MSG_DURATION);
                // Mirroring starts in the base class with the password from the start options; no
                // control-link request is sent.
                startMirrorCheck(password);
                break;
            default:
                break;
        }
    }

    /**
     * Sends an upgrade request over the heartbeat link so that receiver events reach
     * stateCallback. A single heartbeat follows 500 ms later.
     */
    private void sendEventSubscribe() {

        byte[] sendContent = new ConnectRequestBuilder().reverse().upgrade("PTTH/1.0").connection("Upgrade").purpose("event").contentLength("0").userAgent("MediaControl/1.0").sessionId(sessionId).buildBytes(true);
        heartbeat.subscribe(stateCallback, sendContent);
        if (handler != null) {
            handler.removeMessages(MSG_HEARTBEAT);
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 500);
        }
    }

    /**
     * Handles every message from the event channel: an upgrade reply triggers re-dispatch, and
     * anything else is parsed as state.
     */
    ResponseCallback stateCallback = new ResponseCallback() {
        private static final String ERROR = "error";
        private static final String LOADING = "loading";
        private static final String PAUSED = "paused";
        private static final String PLAYING = "playing";
        private static final String STOPPED = "stopped";
        private static final String STATE = "state";
        private static final String DURATION = "Duration";
        private static final String POSITION = "Position";
        private static final String STOP_TYPE = "stoptype";
        private static final String PHONE_VIDEO_HIDE = "phonevideohide";
        private static final String PHOTO_HIDE = "photohide";
        private static final String MEDIA_COMPLETION = "media_completion";
        private static final String SWITCHING_PROTOCOLS = "Switching Protocols";
        private static final String ENDED = "ended";

        @Override
        public void onResult(String result) {
            if (result.contains(SWITCHING_PROTOCOLS)) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_RECONNECT);
                }
            } else {
                handleState(result);
            }
        }

        // Synchronized on this callback object, not on PlayerControl, so it does not block start()
        // or scheduleDurationQuery.
        private synchronized void handleState(String result) {
            // The hide marker is matched anywhere in the raw text, before any parsing. It stops
            // playback and closes both the heartbeat and the control link.
            if (result.contains(PHOTO_HIDE)) {
                if (playerListener != null) {
                    playerListener.onStop();
                }
                Logger.debug(LOG_TAG, "on PHOTO_HIDE");
                playing = false;
                if (heartbeat != null) {
                    heartbeat.disconnect();
                }
                if (controlSender != null) {
                    controlSender.disconnect();
                }
            } else {
                // If parsing fails, rootDict stays null and the whole message is ignored.
                NSDictionary rootDict = null;
                try {
                    rootDict = (NSDictionary) PropertyListParser.parse(result
                            .getBytes());
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
                if (rootDict != null) {

                    // The "0" defaults make a missing key fail the greater-than-zero test below.
                    String durationStr = "0";
                    String positionStr = "0";
                    if (rootDict.containsKey(DURATION)) {
                        durationStr = rootDict.objectForKey(DURATION).toString();
                    }
                    if (rootDict.containsKey(POSITION)) {
                        positionStr = rootDict.objectForKey(POSITION).toString();
                    }
                    try {
                        // Both values must parse as integers and be positive. A value such as
                        // "12.5" throws, is caught, and causes no update. When this test passes,
                        // the pending poll is dropped and the event supplies the progress instead.
                        if (Integer.valueOf(durationStr) > 0 && Integer.valueOf(positionStr) > 0) {
                            if (null != handler && handler.hasMessages(MSG_DURATION)) {
                                handler.removeMessages(MSG_DURATION);
                            }
                            position = Integer.valueOf(durationStr);
                            duration = Integer.valueOf(positionStr);
                            if (playerListener != null) {
                                Logger.debug(LOG_TAG, "reverse to ui" + "duration : " + durationStr + "position : " + positionStr);
                                playerListener.onPositionUpdate(position, duration);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, e);
                    }

                    // The completion branch returns only when a listener is set. With no listener,
                    // the message goes on to the state check below.
                    if (rootDict.containsKey(STOP_TYPE)) {
                        String stopType = rootDict.objectForKey(STOP_TYPE).toString();
                        if (TextUtils.equals(stopType, MEDIA_COMPLETION)) {
                            if (playerListener != null) {
                                playerListener.onCompletion();
                                Logger.debug(LOG_TAG, "on completion");
                                playing = false;
                                heartbeat.disconnect();
                                return;
                            }
                        } else if (TextUtils.equals(stopType, PHONE_VIDEO_HIDE)) {
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                            Logger.debug(LOG_TAG, "on stop");
                            playing = false;
                            heartbeat.disconnect();
                            return;
                        }
                    }

                    // Unknown state strings are ignored.
                    if (rootDict.containsKey(STATE)) {
                        String state = rootDict.objectForKey(STATE).toString();
                        switch (state) {
                            case PLAYING: {
                                // Notices go out only on the change from not playing to playing.
                                // Type 103 is skipped because the picture upload reply schedules
                                // its own start notice.
                                if (!playing && mediaType != 103) {
                                    scheduleStartMessage();
                                    scheduleDurationQuery();
                                }
                                playing = true;
                                Logger.debug(LOG_TAG, "PLAYING");
                            }
                            break;
                            case LOADING: {
                                playing = false;
                                Logger.debug(LOG_TAG, "LOADING");
                            }
                            break;
                            case PAUSED: {
                                Logger.debug(LOG_TAG, "PAUSED " + playing);
                                // The pause notice goes out only when playback was playing, so
                                // repeated "paused" events give one notice.
                                if (playing) {
                                    schedulePauseMessage();
                                }
                                playing = false;
                            }
                            break;
                            case STOPPED: {
                                if (playerListener != null) {
                                    playerListener.onStop();
                                }
                                Logger.debug(LOG_TAG, "state on stop---------");
                                playing = false;
                                heartbeat.disconnect();
                            }
                            break;
                            // An error event closes the heartbeat without calling the listener.
                            case ERROR: {
                                Logger.debug(LOG_TAG, "ERROR");
                                heartbeat.disconnect();
                                playing = false;
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Cancels the pending stop check, so a confirmed start suppresses its error. Calls made within
     * 500 ms of each other collapse into one start notice.
     */
    void scheduleStartMessage() {
        if (null != handler) {
            handler.removeMessages(MSG_START);
            handler.removeMessages(MSG_STOP_CHECK);
            handler.sendEmptyMessageDelayed(MSG_START, 500);
        }
    }

    /**
     * Restarts the 3-second timer. Calls at 0 s and at 2 s make the check fire at 5 s.
     */
    void scheduleStopCheck() {
        if (null != handler) {
            handler.removeMessages(MSG_STOP_CHECK);
            handler.sendEmptyMessageDelayed(MSG_STOP_CHECK, 3000);
        }
    }

    /**
     * Calls made within 500 ms of each other collapse into one pause notice.
     */
    void schedulePauseMessage() {
        if (null != handler) {
            handler.removeMessages(MSG_PAUSE);
            handler.sendEmptyMessageDelayed(MSG_PAUSE, 500);
        }
    }

    /**
     * send picture to receiver
     */
    void sendPicture() {
        ensureThreadPool();
        threadPool.execute(new PictureTask());
    }

    /**
     * Builds the pool with double-checked creation under a lock on the class. The lock is shared
     * by all instances, and the pool is rebuilt after stop() shuts it down. Because the queue has
     * no bound, the executor never grows past its one core thread, so tasks run one at a time in
     * the order they were queued.
     */
    private void ensureThreadPool() {
        if (threadPool == null || threadPool.isShutdown() || threadPool.isTerminated()) {
            synchronized (PlayerControl.class) {
                if (threadPool == null || threadPool.isShutdown() || threadPool.isTerminated()) {
                    ThreadFactory callbackFactory = Executors.defaultThreadFactory();
                    ThreadPoolExecutor.DiscardOldestPolicy callbackHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
                    threadPool = new ThreadPoolExecutor(1, 2,
                            3, TimeUnit.SECONDS, taskQueue, callbackFactory, callbackHandler);
                }
            }

        } else {
            // keep only the two newest pending tasks
            if (taskQueue.size() > 2) {
                // With 5 pending tasks, excess is 3 and the three oldest are polled off, leaving
                // the two newest; the task sendPicture then adds makes three. Trimming happens
                // only when the pool already exists.
                int excess = taskQueue.size() - 2;
                for (int i = 0; i < excess; i++) {
                    taskQueue.poll();
                }
            }
            Logger.info(LOG_TAG, "thread size : " + taskQueue.size());
        }
    }

    /**
     * Loads an image from a URL, a local path or a content Uri, computes its asset key, encodes it
     * as JPEG and uploads it over the control link unless stop() came first.
     */
    private class PictureTask implements Runnable {
        /**
         * Sent as the asset key. It stays null when the chosen source branch does not set it, for
         * example when the newer-API Uri is null.
         */
        private String md5;

        /**
         * Reads the whole body into memory in 8 KB chunks until read returns 0 or less, decodes
         * it, and hashes the same bytes. An I/O failure returns null, which run() reports as an
         * error.
         */
        public Bitmap getNetPictureData(String url) {
            try {
                InputStream inputStream = new URL(url).openStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = inputStream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                Bitmap pictureData = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                md5 = HapplayUtils.getStreamMD5(new ByteArrayInputStream(bytes.toByteArray()));
                inputStream.close();
                return pictureData;
            } catch (MalformedURLException e) {
                Logger.error(LOG_TAG, e);
            } catch (IOException e) {
                Logger.error(LOG_TAG, e);
            }
            return null;
        }

        /**
         * Picks the size call by API level. On the oldest path, a 1920×1080 ARGB_8888 bitmap gives
         * 7680 row bytes × 1080 = 8,294,400 bytes.
         */
        public int getBitmapSize(Bitmap bitmap) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                return bitmap.getAllocationByteCount();

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

                return bitmap.getByteCount();

            }

            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        /**
         * Order matters: decode, report failure, encode, recycle, check `stopped`, send. The
         * bitmap is recycled before the `stopped` check, so no path leaves it allocated after
         * encoding.
         */
        @Override
        public void run() {
            try {
                Bitmap pictureData = null;
                // The URL is fetched only when there is no local Uri, no local path, and a
                // non-empty URL.
                if (null == playerInfo.getLoaclUri() && TextUtils.isEmpty(playerInfo.getLocalPath()) && !TextUtils.isEmpty(playerInfo.getUrl())) {
                    pictureData = getNetPictureData(playerInfo.getUrl());
                } else {
                    String path = playerInfo.getLocalPath();
                    // When option 1048600 is true, the image is scaled to screen size. Above API P
                    // it is read from the content Uri and keyed by the Uri string; below that it
                    // is read from the path and keyed by the file hash.
                    if ((boolean) playerInfo.getOption(1048600)) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            Uri loaclUri = playerInfo.getLoaclUri();

                            if (null != loaclUri && loaclUri != null) {
                                pictureData = PictureUtil.zoomBitmap(loaclUri, ScreenUtil.getScreenWidth(context), ScreenUtil.getScreenHeight(context));

                                md5 = HapplayUtils.md5Digest(loaclUri.toString());
                            }
                        } else {
                            pictureData = PictureUtil.compressBitmap(path, ScreenUtil.getScreenWidth(context), ScreenUtil.getScreenHeight(context));
                            md5 = HapplayUtils.getFileMD5(path);
                        }

                    } else {
                        // Without the option, the full file is decoded and the key is the file
                        // hash.
                        md5 = HapplayUtils.getFileMD5(path);
                        try {
                            FileInputStream inputStream = new FileInputStream(path);
                            try {
                                pictureData = BitmapFactory.decodeStream(inputStream);
                                if (pictureData != null) {
                                    long size = getBitmapSize(pictureData);
                                    inputStream.close();
                                    Logger.info(LOG_TAG, MAX_FILE_SIZE + "<<<<<<<<<<<<<<<<<<<<< use source bitmap >>>>>>>>>>>>>>>>>>>>>"
                                            + size + "  " + isDongle);
                                    // The choice uses the file's length on disk, not the decoded
                                    // size. A 9 MB file is downscaled on a dongle but decoded at
                                    // full size and rotated elsewhere.
                                    if (new File(path).length() > MAX_FILE_SIZE && isDongle) {
                                        pictureData = PictureUtil.compressBitmap(path, ScreenUtil.getScreenWidth(context), ScreenUtil.getScreenHeight(context));
                                        Logger.info(LOG_TAG, "-------------------------------> zoom >>>>>>>>>>>>>>>>>>>>>" + getBitmapSize(pictureData) / 1024 / 1024);
                                    } else {
                                        // A non-zero orientation degree from the file gives a
                                        // rotated copy.
                                        int degree = PictureUtil.readPictureDegree(path);
                                        if (degree != 0) {
                                            pictureData = PictureUtil.rotaingImageView(degree, pictureData);
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                Logger.info(LOG_TAG, "<<<<<<<<<<<<<<<<<<<<< out of memory zoom bitmap >>>>>>>>>>>>>>>>>>>>>");
                                try {
                                    inputStream.close();
                                } catch (IOException e2) {
                                    Logger.error(LOG_TAG, e2);
                                }
                                Logger.error(LOG_TAG, e);
                                pictureData = PictureUtil.compressBitmap(path, ScreenUtil.getScreenWidth(context),
                                        ScreenUtil.getScreenHeight(context));
                            } catch (IOException e) {
                                Logger.error(LOG_TAG, e);
                            }
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                        }

                    }

                }

                if (pictureData == null) {
                    reportError(0, 210000, 210001);
                    return;
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // JPEG quality is 60 when option 1048600 is set and 90 otherwise.
                if ((boolean) playerInfo.getOption(1048600)) {
                    pictureData.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                } else {
                    pictureData.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
                byte[] data = outputStream.toByteArray();
                long startTime = System.currentTimeMillis();

                Logger.debug(LOG_TAG, (System.currentTimeMillis() - startTime) + " md5 :" + md5);
                if (null != pictureData) {
                    // The bitmap memory is freed as soon as the JPEG bytes exist; pictureData must
                    // not be used after this.
                    pictureData.recycle();
                }
                if (stopped) {
                    return;
                }
                sendPictureData(data);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }

        /**
         * The stop check is armed before sending. A 200 reply cancels it through
         * scheduleStartMessage; a 401 reply does not cancel it.
         */
        private void sendPictureData(byte[] pictureData) {
            scheduleStopCheck();
            if (null != pictureData && controlSender != null) {
                // A non-empty password is turned into an authorization value from the stored
                // challenge fields, which are null until an earlier 401 reply filled them.
                if (!TextUtils.isEmpty(password)) {
                    password = HapplayUtils.makeAuthorization(authRealm, authRealm, authNonce, password, authMethod, authUri);
                } else {
                    password = null;
                }

                byte[] imageReq = new ConnectRequestBuilder().photo().userAgent("MediaControl/1.0").contentLength(pictureData.length + "").
                        authorization(password).assetKey(md5).extendedHeaders().deviceModel(Build.MANUFACTURER + " " + Build.MODEL).imei(imei)
                        .urlId(Session.getInstance().getPushUri())
                        .appKey(Session.getInstance().appKey)
                        .hid(Session.getInstance().getHID())
                        .uid(Session.getInstance().getUID())
                        .sessionId(sessionId).buildBytes(true);
                // The header and the image bytes are passed as separate arrays, and the content
                // length is the byte count of the image.
                controlSender.send(new ResponseCallback() {
                    @Override
                    public void onResult(String result) {
                        Logger.info(LOG_TAG, "---picture result --> " + result);
                        if (result.contains("200")) {
                            scheduleStartMessage();
                        } else if (result.contains("401")) {
                            if (playerListener != null) {
                                // Only the last CRLF-separated line is parsed. For realm="r1",
                                // nonce="n1", the text between the first '=' and the character
                                // before the first ',' is "r1" once quotes are removed, and the
                                // text after the next '=' is "n1".
                                String[] authors = result.split("\r\n");
                                if (authors != null && authors.length > 0) {
                                    String author = authors[authors.length - 1];
                                    if (!TextUtils.isEmpty(author)) {
                                        try {
                                            int indexOfRe = author.indexOf("=");
                                            int indexOfNo = author.indexOf(",");
                                            String realm = author.substring(indexOfRe + 1, indexOfNo - 1).replace("\"", "");
                                            String noncePart = author.substring(indexOfNo + 1);
                                            String nonce = noncePart.substring(noncePart.indexOf("=") + 1).replace("\"", "");
                                            authRealm = realm;
                                            authNonce = nonce;
                                            authMethod = "PUT";
                                            authUri = "/photo";
                                            Logger.debug(LOG_TAG, "author " + " : " + " " + author);
                                        } catch (Exception e) {
                                            Logger.error(LOG_TAG, e);
                                        }

                                    }
                                }
                                // The error is reported after parsing, whether or not the
                                // challenge was stored.
                                playerListener.onError(210010, 211026);
                            }
                        }
                    }
                }, imageReq, pictureData);
            }

        }
    }

    /**
     * Does nothing for types 103 and 2. It builds a parameters body (URL, start position, URL id)
     * and a header whose length field matches that body.
     */
    void sendPlayRequest() {
        if (controlSender == null || mediaType == 103 || mediaType == 2) {
            return;
        }
        int startPosition = 0;

        // A start position of zero or less sends 0.
        if (playerInfo.getStartPosition() > 0) {
            startPosition = playerInfo.getStartPosition();
        }

        if (!TextUtils.isEmpty(password)) {
            password = HapplayUtils.md5Digest(password);
        } else {
            password = null;
        }

        byte[] playLink = new ConnectRequestBuilder().playUrl(playerInfo.getUrl()).startPosition(startPosition + "").urlId(Session.getInstance().getPushUri()).buildBytes(true);

        byte[] playContent = new ConnectRequestBuilder().play().contentType("text/parameters").contentLength(playLink.length + "")
                .userAgent(101 == mediaType ? "HappyCast/Audio 1.0" : "MediaControl/1.0").authorization(
                        password).sessionId(sessionId).extendedHeaders().deviceModel(Build.MANUFACTURER + " " + Build.MODEL).imei(imei).appKey(Session.getInstance().appKey)
                .hid(Session.getInstance().getHID()).uid(Session.getInstance().getUID()).platform("Android").buildBytes(true);

        // A non-empty header switches to a JSON body with the same fields plus the header, sent
        // with a different request that carries no authorization. If building the JSON fails,
        // nothing is sent, and the stop check armed later by dispatchPlay reports the error 3 s
        // later.
        if (playerInfo.getHeader() != null && !TextUtils.isEmpty(playerInfo.getHeader())) {
            JSONObject object = new JSONObject();
            try {
                object.put("startPosition", startPosition);
                object.put("playUrl", playerInfo.getUrl());
                object.put("urlId", Session.getInstance().getPushUri());
                object.put("header", playerInfo.getHeader());

                playLink = object.toString().getBytes();
                playContent = new ConnectRequestBuilder().playWithHeader().contentType("text/parameters").contentLength(playLink.length + "")
                        .userAgent(101 == mediaType ? "HappyCast/Audio 1.0" : "MediaControl/1.0").sessionId(sessionId).
                        extendedHeaders().deviceModel(Build.MANUFACTURER + " " + Build.MODEL).imei(imei).appKey(Session.getInstance().appKey)
                        .hid(Session.getInstance().getHID()).uid(Session.getInstance().getUID()).platform("Android").buildBytes(true);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
                return;
            }
        }

        Logger.debug(LOG_TAG, "protocol  : " + new String(playContent));
        Logger.debug(LOG_TAG, "content  : " + " " + new String(playLink));
        controlSender.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                Logger.debug(LOG_TAG, "result-->" + result);
                // Polling starts here, but parseProgress drops the reply and stops the loop while
                // `playing` is false. The "playing" event starts it again.
                if (result.contains("200")) {
                    scheduleDurationQuery();
                    if (null != handler) {
                        handler.removeMessages(MSG_STOP_CHECK);
                    }
                } else if (result.contains("401")) {
                    if (null != handler) {
                        handler.removeMessages(MSG_STOP_CHECK);
                    }
                    if (playerListener != null) {
                        String[] authors = result.split("\r\n");
                        if (authors != null && authors.length > 0) {
                            String author = authors[authors.length - 1];
                            if (!TextUtils.isEmpty(author)) {
                                int indexOfRe = author.indexOf("=");
                                int indexOfNo = author.indexOf(",");
                                String realm = author.substring(indexOfRe + 1, indexOfNo - 1).replace("\"", "");
                                String noncePart = author.substring(indexOfNo + 1);
                                String nonce = noncePart.substring(noncePart.indexOf("=") + 1).replace("\"", "");
                                authRealm = realm;
                                authNonce = nonce;
                                authMethod = "POST";
                                authUri = "/play";
                                Logger.debug(LOG_TAG, "author " + " : " + " " + author);
                            }
                        }
                        playerListener.onError(210010, 211026);
                    }
                } else {
                    // Any reply other than 200 or 401 arms the 3-second stop check again.
                    scheduleStopCheck();
                }
            }
        }, playContent, playLink);

    }

    /**
     * Progress polling is cancelled before the request is sent. A 200 reply clears `playing` and
     * schedules the pause notice; any other reply is reported as an error.
     */
    @Override
    public void pause() {
        if (controlSender == null) {
            return;
        }
        handler.removeMessages(MSG_DURATION);
        byte[] pauseReq = new ConnectRequestBuilder().pause().contentLength("0").userAgent(userAgent).sessionId(sessionId).buildBytes(true);
        controlSender.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    playing = false;
                    schedulePauseMessage();
                } else {
                    reportError(2, 210020, 210012);
                }
                Logger.debug(LOG_TAG, "result-->" + result);
            }
        }, pauseReq);
    }

    /**
     * The request is sent only while not playing. Polling is rescheduled whatever the reply.
     */
    @Override
    public void resume() {
        if (controlSender == null) {
            return;
        }
        if (!playing) {
            byte[] resumeReq = new ConnectRequestBuilder().resume().contentLength("0").userAgent(userAgent).sessionId(sessionId).buildBytes(true);
            controlSender.send(new ResponseCallback() {
                @Override
                public void onResult(String result) {
                    if (result.contains("200")) {
                        playing = true;
                        scheduleStartMessage();
                    } else {
                        reportError(2, 210040, 210012);
                    }
                    Logger.debug(LOG_TAG, "result-->" + result);
                    scheduleDurationQuery();
                }
            }, resumeReq);
        }

    }

    /**
     * Debounced by 300 ms: seekTo(10) followed by seekTo(20) 100 ms later sends only 20. Polling
     * stays off until the seek reply.
     */
    @Override
    public void seekTo(int position) {
        if (controlSender == null) {
            return;
        }
        handler.removeMessages(MSG_DURATION);
        handler.removeMessages(MSG_SEEK);
        Message msg = Message.obtain(null, MSG_SEEK, position, 0);
        handler.sendMessageDelayed(msg, 300);
    }

    /**
     * The volume value fills the request's format placeholder, and the request carries the fixed
     * UUID instead of the per-start session id. The guard checks controlSender even when the
     * volume link will carry the request.
     */
    @Override
    public void setVolume(int volume) {
        if (controlSender == null) {
            return;
        }

        String volumeReq = new ConnectRequestBuilder().volume().userAgent("HappyCast3,1").sessionId(UUID).flag("1").contentLength("0").buildString(true);
        if (volumeSender != null) {
            volumeSender.send(volumeCallback, volumeReq.format(volumeReq, volume + "").getBytes());
        } else {
            controlSender.send(volumeCallback, volumeReq.format(volumeReq, volume + "").getBytes());
        }
    }

    /**
     * Sends one step up with the per-start session id, over the volume link when it exists.
     */
    @Override
    public void addVolume() {
        if (controlSender == null) {
            return;
        }

        byte[] addReq = new ConnectRequestBuilder().volumeUp().userAgent("HappyCast3,1").contentLength("0").sessionId(sessionId).buildBytes(true);
        if (volumeSender != null) {
            volumeSender.send(volumeCallback, addReq);
        } else {
            controlSender.send(volumeCallback, addReq);
        }
    }

    /**
     * Sends one step down, routed the same way as addVolume.
     */
    @Override
    public void subVolume() {
        if (controlSender == null) {
            return;
        }

        byte[] subReq = new ConnectRequestBuilder().volumeDown().userAgent("HappyCast3,1").contentLength("0").sessionId(sessionId).buildBytes(true);
        if (volumeSender != null) {
            volumeSender.send(volumeCallback, subReq);
        } else {
            controlSender.send(volumeCallback, subReq);
        }
    }

    /**
     * Volume replies are only logged; failures reach neither the listener nor any state.
     */
    private ResponseCallback volumeCallback = new ResponseCallback() {
        @Override
        public void onResult(String result) {
            Logger.debug(LOG_TAG, "volume control result-->" + result);
        }
    };


    /**
     * While mirroring, this only stops the mirror and returns, without sending a stop request or
     * setting `stopped`.
     */
    @Override
    public void stop() {
        if (mirrorStarted) {
            stopMirror();
            return;
        }
        // Set before the pool shuts down, so a PictureTask already running skips its upload.
        stopped = true;
        if (null != threadPool) {
            try {
                threadPool.getQueue().clear();
                // shutdownNow interrupts the worker; the next sendPicture builds a new pool
                // through ensureThreadPool.
                threadPool.shutdownNow();
                taskQueue.clear();
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }

        playing = false;
        Logger.debug(LOG_TAG, "stop00---");
        if (null != controlSender) {
            try {
                if (handler != null) {
                    handler.removeMessages(MSG_DURATION);
                }
                byte[] stopPlay = new ConnectRequestBuilder().stop().contentLength("0").userAgent("MediaControl/1.0").sessionId(sessionId).buildBytes(true);
                controlSender.send(new ResponseCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            Logger.debug(LOG_TAG, "stop result-->" + result);
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                            // When the base-class released flag is set, teardown waits for this
                            // stop reply.
                            if (released) {
                                releaseResources();
                            }
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e);
                        }
                    }
                }, stopPlay);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
    }

    /**
     * Only option 1048612 with a PhotoControInfo first value is handled; every other option is
     * ignored.
     */
    @Override
    public void setOption(int option, Object... values) {
        if (option == 1048612 && values != null && values[0] instanceof PhotoControInfo) {
            sendPhotoControl((PhotoControInfo) values[0]);
        }
    }

    /**
     * Works only for media type 103. The content length is the UTF-8 byte count of the parameters,
     * not their character count, and header plus body go out as one array.
     */
    public void sendPhotoControl(PhotoControInfo info) {
        if (info != null && mediaType == 103) {
            String params = new ParamsBuilder().add("control-type", info.getControlType()).
                    add("real-width", info.getRealWidth()).
                    add("real-height", info.getRealHeight()).
                    add("display-width", info.getDisplayWidth()).
                    add("display-height", info.getDisplayHeight()).
                    add("position-x", info.getpX()).
                    add("position-y", info.getpY()).
                    add("angle", info.getAngle()).add("uuid", sessionId).build();

            String header = new ConnectRequestBuilder().photoControl().contentLength(params.getBytes().length + "").userAgent(userAgent).sessionId(sessionId).buildString(true);
            if (null != controlSender) {
                byte[] contents = (header + params).getBytes();
                controlSender.send(new ResponseCallback() {
                    @Override
                    public void onResult(String result) {
                        Logger.debug(LOG_TAG, "result-->" + result);
                    }
                }, contents);
            }
        }
    }

    /**
     * With stop-on-release configured, teardown is left to the stop reply; otherwise resources are
     * freed at once.
     */
    @Override
    public synchronized void release() {
        super.release();
        if (DeviceConfig.isStopOnRelease()){
            stop();
        }else {
            releaseResources();
        }
    }

    /**
     * The handler is set to null first, so callbacks that arrive later skip their scheduling
     * through the null checks. With controlSender null, the public commands return early.
     * screenSender is disconnected but kept.
     */
    public void releaseResources() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (controlSender != null) {
            controlSender.disconnect();
        }
        controlSender = null;
        playing = false;
        if (null != heartbeat) {
            heartbeat.disconnect();
            heartbeat = null;
        }
        if (null != volumeSender) {
            volumeSender.disconnect();
            volumeSender = null;
        }

        if (null != screenSender) {
            screenSender.disconnect();
        }
    }

    /**
     * update video duration
     */
    synchronized void scheduleDurationQuery() {
        if (handler != null) {
            Logger.debug(LOG_TAG, "get duration -->" + playing);
            try {
                handler.removeMessages(MSG_DURATION);
                handler.sendEmptyMessageDelayed(MSG_DURATION, 1 * UNIT_MS);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
    }

    /**
     * The flag is cleared before the manager call, so stop() will not take the mirroring branch
     * again.
     */
    private void stopMirror() {
        mirrorStarted = false;
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }

}
