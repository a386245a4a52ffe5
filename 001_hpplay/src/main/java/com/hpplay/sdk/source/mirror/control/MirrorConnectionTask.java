/*
 * Runs one mirror session with a receiver over two MirrorDevice connections: a control connection
 * that carries the plist requests and a data connection that carries the encoded video. Each
 * request blocks the calling thread on a latch for up to 10 seconds. Only the status line of the
 * answer is judged, mapped by status() to the MirrorPlayer state codes. The expected order is
 * requestMirrorInfo, then setupVideo, then setupAudio and record. requestMirrorInfo opens the
 * control connection and may adopt the receiver's size. setupVideo opens the data connection at
 * the answered port and starts the VideoDataSender that pushFrames and setListener feed. close
 * sends teardown, then release stops the sender and drops both connections.
 */
package com.hpplay.sdk.source.mirror.control;

import android.content.Context;
import android.text.TextUtils;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.mirror.FrameCipher;
import com.hpplay.sdk.source.mirror.sender.CodecListener;
import com.hpplay.sdk.source.mirror.sender.VideoDataSender;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResponseCallback;
import com.hpplay.sdk.source.util.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The mirror session with one receiver, on its mirror port (extra "raop", else "lelinkport"):
 * GET /info (the receiver's plist: "width", "height", "model"), POST /mirror-setup for the video
 * (the sink size, session id and FrameCipher key; the answer's "dataPort" is where the stream
 * goes, through a VideoDataSender) and for the audio (the answer's "audioPort" takes the RTP
 * audio over UDP), POST /record, POST /feedback every 5 s and POST /teardown. Answers with 401 or
 * 603 mean the screen code is needed or wrong, 453 a refusal.
 */
public class MirrorConnectionTask implements MirrorPlayer {
    private static final String TAG = "MirrorConnectionTask";
    /**
     * Bound in seconds on every wait here: both connecting a MirrorDevice and waiting for a
     * control answer.
     */
    private static final int TIMEOUT_S = 10;
    private final Context context;
    private final BrowserInfo browserInfo;
    private final String mirrorUri;
    private final boolean distribute;
    private final boolean fixedSize;
    /**
     * The control device carries every request() and is opened by connect(). The data device is
     * opened only in setupVideo, at the receiver's dataPort, and is handed to the VideoDataSender.
     * isConnected and getProtocolInfo report on the data device, not the control device.
     */
    private final MirrorDevice control = new MirrorDevice();
    private final MirrorDevice data = new MirrorDevice();
    /**
     * Non-null only from a successful setupVideo until release(). isMirroring, setListener and
     * pushFrames depend on it.
     */
    private VideoDataSender sender;
    private String sessionId;
    /**
     * The sink size starts as the constructor's width and height. requestMirrorInfo replaces it
     * with the receiver's "width" and "height" unless fixedSize is set.
     */
    private int sinkWidth;
    private int sinkHeight;
    private final int fallbackWidth;
    private final int fallbackHeight;
    private String model = "";
    private int audioPort;
    /**
     * Holds the code from the last info request, or STATUS_COMPLETED once release() has run.
     */
    private int state = STATUS_IDLE;

    public MirrorConnectionTask(Context context, BrowserInfo browserInfo, int width, int height, String mirrorUri,
                                boolean distribute, boolean fixedSize, String sessionId) {
        this.context = context;
        this.browserInfo = browserInfo;
        this.sinkWidth = width;
        this.sinkHeight = height;
        // Two thirds of the short side and of the long side, so the fallback is portrait whatever
        // order the arguments come in. For 1920x1080 this gives 1080*2/3 = 720 wide and 1920*2/3 =
        // 1280 high. Integer division truncates, so a side of 1081 also gives 720.
        this.fallbackWidth = Math.min(width, height) * 2 / 3;
        this.fallbackHeight = Math.max(width, height) * 2 / 3;
        this.mirrorUri = mirrorUri;
        this.distribute = distribute;
        this.fixedSize = fixedSize;
        this.sessionId = sessionId;
    }

    /**
     * A missing or non-numeric extra makes parseInt throw, which is caught, so the browse port is
     * used instead. An empty "raop" extra falls through to "lelinkport" first.
     */
    private int mirrorPort() {
        String port = browserInfo.getExtras().get("raop");
        if (TextUtils.isEmpty(port)) {
            port = browserInfo.getExtras().get("lelinkport");
        }
        try {
            return Integer.parseInt(port);
        } catch (Exception e) {
            return browserInfo.getPort();
        }
    }

    /**
     * Returns false both when 10 seconds pass and when the thread is interrupted, so callers
     * cannot tell a timeout from an interrupt.
     */
    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static boolean open(MirrorDevice device, String ip, int port) {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its result back. Only the exact
        // string "success" counts as connected, and a callback that comes after the timeout no
        // longer changes the returned value.
        final boolean[] ok = new boolean[1];
        device.connect(ip, port, new MirrorDevice.ProtocolResultCallback() {
            @Override
            public void onResult(String result) {
                ok[0] = "success".equals(result);
                latch.countDown();
            }
        });
        return await(latch) && ok[0];
    }

    /**
     * One request on the control connection; the whole answer, or "failed".
     */
    private String request(RequestBuilder builder, NSDictionary body) {
        // With no body the content is empty and Content-Length is sent as 0.
        byte[] content = body == null ? new byte[0] : body.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        String head = builder.begin().userAgent("HappyCast5,0/500.0").contentType("text/x-apple-plist+xml")
                .deviceId("0x" + Session.getInstance().getMac()).sessionId(sessionId)
                .contentLength(String.valueOf(content.length)).build(true);
        final CountDownLatch latch = new CountDownLatch(1);
        // Starts as "failed", so a timeout returns the same text as a transport failure.
        // status("failed") finds no code and yields STATUS_IDLE.
        final String[] reply = {"failed"};
        control.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                reply[0] = result;
                latch.countDown();
            }
        }, head.getBytes(StandardCharsets.UTF_8), content);
        return await(latch) ? reply[0] : "failed";
    }

    private static int status(String reply) {
        // Only the first line of the answer is checked. For example, "HTTP/1.1 200 OK" gives
        // STATUS_RUNNING, "RTSP/1.0 453 Not Enough Bandwidth" gives STATUS_COMPLETED, and "failed"
        // gives STATUS_IDLE.
        String line = reply.split("\r\n", 2)[0];
        if (line.contains(" 200")) {
            return STATUS_RUNNING;
        } else if (line.contains(" 401") || line.contains(" 603")) {
            return STATUS_ERROR;
        } else if (line.contains(" 453")) {
            return STATUS_COMPLETED;
        }
        return STATUS_IDLE;
    }

    private static NSDictionary plist(String reply) {
        try {
            // Any parse error, or a top-level value that is not a dictionary, is caught and yields
            // an empty dictionary. Every later intOf or containsKey on it then falls back to its
            // default.
            return (NSDictionary) PropertyListParser.parse(HapplayUtils.removeHeader(reply.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new NSDictionary();
        }
    }

    private static int intOf(NSDictionary dict, String key, int fallback) {
        NSObject value = dict.objectForKey(key);
        try {
            // Example: an absent "dataPort" returns the given 0. A non-integer value such as
            // "12.5" also returns the fallback.
            return value == null ? fallback : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private NSDictionary setupBody(String type) {
        NSDictionary body = new NSDictionary();
        body.put("type", type);
        // A null session id or uri is sent as an empty string. The "type" key tells video, audio
        // and announce setups apart.
        body.put("sessionID", sessionId == null ? "" : sessionId);
        body.put("uri", mirrorUri == null ? "" : mirrorUri);
        return body;
    }

    @Override
    public boolean connect() {
        // A released session opens anew: its socket may not have been closed yet (disconnect runs
        // on the device's worker).
        return (!isStopped() && control.isConnected()) || open(control, browserInfo.getIp(), mirrorPort());
    }

    @Override
    public int requestMirrorInfo() {
        // On a failed connect the state field is left as it was.
        if (!connect()) {
            return STATUS_IDLE;
        }
        String reply = request(new RequestBuilder().createInfoRequest(), null);
        state = status(reply);
        if (state == STATUS_RUNNING) {
            NSDictionary info = plist(reply);
            // With fixedSize the constructor's size is kept. Otherwise an absent key keeps the
            // current value rather than zero.
            if (!fixedSize) {
                sinkWidth = intOf(info, "width", sinkWidth);
                sinkHeight = intOf(info, "height", sinkHeight);
            }
            // The model is reset to an empty string when the receiver's plist has no "model".
            model = info.containsKey("model") ? info.objectForKey("model").toString() : "";
        }
        return state;
    }

    @Override
    public int setupVideo(int port) {
        NSDictionary body = setupBody("video");
        body.put("width", sinkWidth);
        body.put("height", sinkHeight);
        body.put("port", port);
        // The cipher key is sent as plist binary data next to the sink size and the caller's local
        // port.
        body.put("streamKey", new NSData(FrameCipher.getKey()));
        String reply = request(new RequestBuilder().setupRequest(), body);
        int result = status(reply);
        // Non-200 codes are returned unchanged, so the caller can tell a screen-code answer
        // (STATUS_ERROR) from a refusal (STATUS_COMPLETED).
        if (result != STATUS_RUNNING) {
            return result;
        }
        // When "dataPort" is absent, port 0 is tried. A failed or timed-out data connection
        // returns STATUS_IDLE, and no sender is created.
        if (!open(data, browserInfo.getIp(), intOf(plist(reply), "dataPort", 0))) {
            return STATUS_IDLE;
        }
        sender = new VideoDataSender(data);
        sender.start();
        return STATUS_RUNNING;
    }

    @Override
    public boolean setupAudio() {
        String reply = request(new RequestBuilder().setupRequest(), setupBody("audio"));
        // getAudioPort returns whatever was parsed here. The method returns true only with both a
        // 200 answer and a port above 0.
        audioPort = intOf(plist(reply), "audioPort", 0);
        return status(reply) == STATUS_RUNNING && audioPort > 0;
    }

    @Override
    public boolean record() {
        return status(request(new RequestBuilder().recordRequest(), null)) == STATUS_RUNNING;
    }

    @Override
    public boolean announce() {
        return status(request(new RequestBuilder().announceRequest(), setupBody("announce"))) == STATUS_RUNNING;
    }

    @Override
    public boolean getParameter() {
        return status(request(new RequestBuilder().parameterRequest(), null)) == STATUS_RUNNING;
    }

    @Override
    public boolean setParameter() {
        NSDictionary body = new NSDictionary();
        // Sends a fixed volume of 1.0 as a plist real.
        body.put("volume", 1.0);
        return status(request(new RequestBuilder().parameterRequest(), body)) == STATUS_RUNNING;
    }

    @Override
    public boolean sendFeedback() {
        return status(request(new RequestBuilder().feedbackRequest(), null)) == STATUS_RUNNING;
    }

    @Override
    public boolean close() {
        // Teardown is sent only while the control connection is up. Otherwise the result is false
        // without a request, and release() runs in either case.
        boolean taken = control.isConnected()
                && status(request(new RequestBuilder().teardownRequest(), null)) == STATUS_RUNNING;
        release();
        return taken;
    }

    @Override
    public void release() {
        // Setting the state first makes a later connect() open a new control connection. The
        // sender is stopped and dropped before either connection is closed.
        state = STATUS_COMPLETED;
        if (sender != null) {
            sender.stopTask();
            sender = null;
        }
        control.disconnect();
        data.disconnect();
    }

    @Override
    public void setListener(CodecListener listener) {
        // Before setupVideo or after release this does nothing, and pushFrames likewise drops the
        // buffers.
        if (sender != null) {
            sender.setListener(listener);
        }
    }

    @Override
    public void pushFrames(ByteBuffer... buffers) {
        if (sender != null) {
            sender.enqueue(buffers);
        }
    }

    @Override
    public MirrorDevice getProtocolInfo() {
        return data;
    }

    @Override
    public boolean isConnected() {
        return data.isConnected();
    }

    @Override
    public void setSource(String sessionId) {
        // The new id goes into the headers and setup bodies of the requests that follow. getName
        // returns it.
        this.sessionId = sessionId;
    }

    @Override
    public String getDeviceId() {
        return browserInfo.getUid();
    }

    @Override
    public String getDevModel() {
        return model;
    }

    @Override
    public String getAudioHost() {
        return browserInfo.getIp();
    }

    @Override
    public int getAudioPort() {
        return audioPort;
    }

    @Override
    public String getHost() {
        return browserInfo.getIp();
    }

    @Override
    public int getPort() {
        return mirrorPort();
    }

    @Override
    public int getSinkWidth() {
        return sinkWidth;
    }

    @Override
    public int getSinkHeight() {
        return sinkHeight;
    }

    @Override
    public void setSinkWidth(int width) {
        sinkWidth = width;
    }

    @Override
    public void setSinkHeight(int height) {
        sinkHeight = height;
    }

    @Override
    public int getFallbackWidth() {
        return fallbackWidth;
    }

    @Override
    public int getFallbackHeight() {
        return fallbackHeight;
    }

    @Override
    public boolean isFixedSize() {
        return fixedSize;
    }

    @Override
    public int getWidth() {
        return sinkWidth;
    }

    @Override
    public int getHeight() {
        return sinkHeight;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getName() {
        return sessionId;
    }

    @Override
    public String getToken() {
        // getToken and getUrl both return the mirror uri given to the constructor.
        return mirrorUri;
    }

    @Override
    public String getUrl() {
        return mirrorUri;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isIdle() {
        return state == STATUS_IDLE;
    }

    @Override
    public boolean isPlaying() {
        return state == STATUS_RUNNING;
    }

    @Override
    public boolean isStopped() {
        return state == STATUS_COMPLETED;
    }

    /**
     * isStopped and isEnded test the same state.
     */
    @Override
    public boolean isEnded() {
        return state == STATUS_COMPLETED;
    }

    @Override
    public boolean isMirroring() {
        return sender != null;
    }

    /**
     * Playback queries that mean nothing for a mirror stream answer constants, and the setters
     * below do nothing.
     */
    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public int getLevel(int metric) {
        return 0;
    }

    @Override
    public boolean isMuted() {
        // Reports muted while no audio port has been parsed, that is while it is still 0.
        return audioPort == 0;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public double getRate() {
        return 1;
    }

    @Override
    public void setMuted(int muted) {
    }

    @Override
    public void setSpeed(int speed) {
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public void setRotation(int rotation) {
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public int getFrameRate() {
        return 0;
    }
}
