/*
 * Runs one screen-mirroring session on its own thread. run negotiates with the receiver through
 * the MirrorPlayer session and picks an encoder size. It then creates a VirtualDisplay from the
 * MediaProjection that draws into the H264Encoder's input surface, and sends feedback every five
 * seconds until stopped. A MirrorHandler built in the constructor carries start, stop, error,
 * resize and delayed encoder-start messages, and setEncodingState and the bandwidth listener reach
 * the display through it. Sink, source, fallback and standard sizes are shared fields that
 * adjustSinkSize, prepareEncoder and the bandwidth callbacks rewrite, so each rebuild uses
 * whatever they last hold. releaseAll closes the session, then shutdown tears down encoder, audio,
 * projection and handler.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.mirror.control.MirrorConnectionTask;
import com.hpplay.sdk.source.mirror.control.MirrorPlayer;
import com.hpplay.sdk.source.mirror.sender.CodecListener;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends Thread so the blocking setup calls and the feedback loop in run stay off the caller's
 * thread; shutdown interrupts it to end the loop's sleep.
 */
@TargetApi(17)
public class ScreenCastWorker extends Thread {
    private static final String TAG = "ScreenCastThread";
    private static final String VIDEO_MIME = "video/avc";

    public static final String MODEL_NXT_AL10 = "huawei nxt-al10";
    public static final String MODEL_ROCKCHIP_P10 = "rockchip p10";
    public static final String PC_MODE_PROPERTY = "ro.config.hw_emui_wfd_pc_mode";

    public static final int MODE_VIDEO = 1;
    public static final int MODE_AUDIO_VIDEO = 2;
    /**
     * Message codes handled by MirrorHandler; MSG_RESTART_ENCODER is posted 3000 ms after a
     * display is created and starts the VideoEncoder through resumeMirror.
     */
    protected static final int MSG_STOP = 100;
    protected static final int MSG_START = 101;
    protected static final int MSG_ERROR = 102;
    protected static final int MSG_RESIZE = 103;
    protected static final int MSG_RESTART_ENCODER = 107;

    private static final int IFRAME_INTERVAL = 5;

    /**
     * Substrings that, when found in the lower-cased receiver model, make needsFixedSize return
     * true.
     */
    private static final String MODEL_DUK_AL20 = "duk-al20";
    private static final String MODEL_STF_AL00 = "stf-al00";
    /**
     * Static, so every worker in the process shares the standard size; computeStandardSize sets it
     * from the source width, and the bandwidth listener can lower it to 1280x720.
     */
    private static int standardWidth = 1920;
    private static int standardHeight = 1080;

    private final int FRAME_RATE = 30;

    private MediaProjection mediaProjection = null;
    private MirrorPlayer session;

    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private ILelinkPlayerListener playerListener;
    private VirtualDisplay virtualDisplay;
    private ProjectionCallback projectionCallback;
    /**
     * Set by shutdown and polled by the feedback loop in run; atomic because shutdown can be
     * called from threads other than this one.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private VideoEncoder encoder;
    /**
     * Compared in setEncodingState, where a different value triggers an encoder stop and display
     * rebuild.
     */
    private int encodingState = MODE_VIDEO;
    private AudioEncoderThread audioRecorder;
    private MirrorHandler handler;

    /**
     * The sink size is what the encoder and display use; the source size starts equal to the
     * session's sink size and is what the bandwidth listener scales.
     */
    private int sinkWidth;
    private int sinkHeight;
    private int sourceWidth;
    private int sourceHeight;
    private boolean setupOk;
    private String model;
    /**
     * While true, needsFixedSize returns true; setEncodingState and resumeMirror clear it.
     */
    protected boolean forceRestart = false;
    private boolean mirrorPaused;
    /**
     * Passed to session.setupVideo on both session paths; static, so a change affects every
     * worker.
     */
    public static int port = 52523;
    private boolean audioEnabled = false;
    /**
     * Owns the codec and its input surface, which each virtual display draws into, and keeps the
     * bitrate level the bandwidth listener adjusts.
     */
    private H264Encoder bitrateController;


    /**
     * Size prepareEncoder tries when the codec refuses the sink size; it is swapped to landscape
     * before use.
     */
    private int fallbackWidth;
    private int fallbackHeight;

    /**
     * Set by MSG_RESIZE handling and cleared by resumeMirror; while set, ProjectionCallback.onStop
     * does not call releaseAll.
     */
    protected boolean resized;
    private String sessionId;
    private int bitRate;

    private String deviceId;
    private VirtualDisplayCallback displayCallback;
    /**
     * Set first thing in releaseAll; ProjectionCallback.onStop skips releaseAll once it is set.
     */
    private boolean released;
    private boolean dynamicSize;
    /**
     * Set by setEncodingState and reset at the start of each run path; handed to each new
     * VideoEncoder.
     */
    private boolean restarting = false;

    /**
     * @param session      MirrorPlayer
     * @param mediaProj    MediaProjection
     * @param listener     ILelinkPlayerListener
     * @param bitRate      int
     * @param audioEnabled boolean
     * @param sessionId    String
     */
    @SuppressLint("WrongConstant")
    ScreenCastWorker(
            MirrorPlayer session,
            MediaProjection mediaProj,
            ILelinkPlayerListener listener,
            int bitRate,
            boolean audioEnabled,
            String sessionId) {
        setName(TAG);

        this.audioEnabled = audioEnabled;
        this.session = session;
        this.deviceId = session.getDeviceId();
        this.sessionId = sessionId;
        this.bitRate = bitRate;
        // Built here with no explicit looper, so it binds to the looper of the thread constructing
        // the worker, not this worker thread; every message below is handled there.
        this.handler = new MirrorHandler(this);
        this.mediaProjection = mediaProj;
        this.playerListener = listener;
        this.forceRestart = false;
        // One controller serves the worker's whole life; prepareEncoder re-initialises it for each
        // new size and shutdown stops and drops it.
        bitrateController = new H264Encoder();
        if (audioEnabled) {
            // Created only when audio is on; it is started later by startAudioRecording, once the
            // session has set up audio.
            audioRecorder = new AudioEncoderThread(this.session.getContext(), audioEnabled);
        }
        ((WindowManager) this.session.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * @param state int
     */
    public void setEncodingState(int state) {
        try {
            // Fixed-size sessions ignore state changes entirely.
            if (needsFixedSize()) return;
            // Only a real change with an encoder present acts; before the encoder exists the new
            // state is dropped, not stored.
            if (encodingState != state && handler != null && encoder != null) {
                forceRestart = false;
                restarting = true;
                try {
                    // When the encoder reports onWriteComplate, MSG_RESIZE rebuilds the display
                    // sized for the current screen orientation.
                    encoder.setListener(new VideoEncoder.WriteCompleteListener() {
                        @Override
                        public void onWriteComplate() {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_RESIZE);
                            }
                        }
                    });
                    // Stored before requestStop so the new value is in place before the listener
                    // can fire.
                    encodingState = state;
                    encoder.requestStop();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void setDynamicSize(boolean dynamicSize) {
        this.dynamicSize = dynamicSize;
    }

    /**
     * Pauses video and audio together; restartEncoder resumes audio sending and unlockCodec
     * resumes video encoding.
     */
    public void pause() {
        if (encoder != null) {
            encoder.pause();
        }
        if (audioRecorder != null) {
            audioRecorder.pause();
        }
    }

    /**
     * @return boolean
     */
    public boolean isEncoderActive() {
        // False before resumeMirror has created the encoder, and after prepareEncoder or shutdown
        // dropped it.
        return encoder != null ? encoder.isAlive() : false;
    }

    /**
     * With an encoder running, MSG_RESIZE rebuilds the display at the current sink size after the
     * restart writes; before the delayed start there is none, and the start to come stands. Audio
     * paused by pause resumes here.
     */
    public void restartEncoder() {
        if (encoder != null) {
            encoder.setListener(new VideoEncoder.WriteCompleteListener() {
                @Override
                public void onWriteComplate() {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_RESIZE);
                    }
                }
            });
            // Unlike setEncodingState, this calls encoder.shutdown; the listener set just before
            // is what schedules the rebuild.
            encoder.shutdown();
        }
        if (audioRecorder != null) {
            audioRecorder.resumeSend();
        }
    }

    /**
     * @param width  int
     * @param height int
     */
    private void restartVirtualDisplay(int width, int height) {
        try {
            // Does nothing until a display exists, so a resize arriving before setup cannot create
            // one early.
            if (null != virtualDisplay) {
                // The session's sink size follows the size about to be used; prepareEncoder may
                // still replace it with the fallback size.
                if (null != session) {
                    session.setSinkWidth(width);
                    session.setSinkHeight(height);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    virtualDisplay.release();
                }
                // startVirtualDisplay releases and re-initialises the codec, then creates a new
                // display drawing into its surface.
                startVirtualDisplay(width, height);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void run() {
        // MirrorConnectionTask sessions skip connect, announce and the parameter exchange; every
        // other session runs the full sequence.
        if (session instanceof MirrorConnectionTask) {
            runProjectionSession();
        } else {
            runStandardSession();
        }
        // The session is closed and cleared however either path ended, including early returns
        // after an error report.
        if (session != null) {
            session.close();
            session = null;
        }
        Logger.info(TAG, "----- thread exit ----- ");
    }

    private void runProjectionSession() {
        try {
            restarting = false;
            Logger.info(TAG, "--------------start runing");
            // Response codes 0, 10 and 12 each report their own error pair and end the run; any
            // other code continues.
            int code = session.requestMirrorInfo();
            Logger.info(TAG, "--------------sendRequestGetMirrorInfo");
            if (code == 0) {
                reportError(211010, 211011);
                return;
            }
            if (code == 10) {
                reportError(211010, 211026);
                return;
            }
            if (code == 12) {
                reportError(211010, 211027);
                return;
            }

            Logger.info(TAG, "start get mirror info");

            // For video setup, 12 and 0 are errors and any other code continues.
            code = session.setupVideo(port);

            Logger.info(TAG, "VedioSetup" + setupOk);
            if (code == 12) {
                reportError(211000, 211015);
                return;
            }
            if (code == 0) {
                reportError(211000, 211022);
                return;
            }
            // Audio recording starts as soon as audio setup succeeds, before record is sent.
            if (audioEnabled) {
                setupOk = session.setupAudio();
                Logger.info(TAG, "AudioSetup" + setupOk);
                if (!setupOk) {
                    reportError(211020, 211022);
                    return;
                } else {
                    startAudioRecording();
                    Logger.info(TAG, "start audio recoder");
                }
            }
            setupOk = session.record();
            Logger.info(TAG, "tRecord" + setupOk);
            if (!setupOk) {
                reportError(211020, 211023);
                return;
            }

            // Sizes are read only after record succeeds, and the first display uses the adjusted
            // sink size.
            initDisplayParams();
            boolean started = startVirtualDisplay(sinkWidth, sinkHeight);
            // A false result leaves onStart unsent, yet the feedback loop below still runs.
            if (started) handler.sendEmptyMessage(MSG_START);

            Logger.info(TAG, "start audio recoder");

            // Keeps the thread alive, sending feedback every 5 s until shutdown sets stopped or
            // interrupts the sleep.
            while (!stopped.get()) {
                boolean ret = session.sendFeedback();
                Logger.info(TAG, "feedback--->" + ret);
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            // Any exception during setup or the loop reports one fixed error pair.
            reportError(211020, 211036);
        }
    }

    private void runStandardSession() {
        try {
            restarting = false;
            Logger.info(TAG, "start runing");
            // connect comes first; if it fails, nothing else is sent.
            setupOk = session.connect();
            if (!setupOk) {
                reportError(211010, 211011);
                return;
            }

            Logger.info(TAG, "start get mirror info");

            int respCode = session.requestMirrorInfo();
            // Mirror info codes 0 and 10 end the run; any other code continues.
            if (respCode == 0) {
                reportError(211010, 211012);
                return;
            } else if (respCode == 10) {
                reportError(211010, 211026);
                return;
            }

            model = session.getDevModel();
            // Unlike the other path, sizes are computed right after mirror info, before announce
            // and video setup.
            initDisplayParams();

            // The announce result is only logged; setup proceeds either way.
            setupOk = session.announce();
            Logger.info(TAG, "Announce" + setupOk);

            respCode = session.setupVideo(port);

            Logger.info(TAG, "VedioSetup" + setupOk);
            // Video setup here must return exactly 1.
            if (respCode != 1) {
                reportError(211020, 211022);
                return;
            }
            if (audioEnabled) {
                setupOk = session
                        .setupAudio();
                Logger.info(TAG, "AudioSetup" + setupOk);
                if (!setupOk) {
                    reportError(211020, 211022);
                    return;
                }
                startAudioRecording();
            }

            setupOk = session.record();
            Logger.info(TAG, "tRecord" + setupOk);
            if (!setupOk) {
                reportError(211020, 211023);
                return;
            }
            // After record, getParameter and then setParameter must both succeed before the
            // display is created.
            setupOk = session.getParameter();
            Logger.info(TAG, "GetParamter" + setupOk);
            if (!setupOk) {
                reportError(211020, 211024);
                return;
            }

            setupOk = session.setParameter();
            Logger.info(TAG, "SetParamter" + setupOk);
            if (!setupOk) {
                reportError(211020, 211025);
                return;
            }
            boolean started = startVirtualDisplay(sinkWidth, sinkHeight);
            if (started) handler.sendEmptyMessage(MSG_START);

            Logger.info(TAG, "start audio recoder");
            // Same 5 s feedback loop as the other path, but the feedback result is ignored.
            while (!stopped.get())
                try {
                    session.sendFeedback();
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                    break;
                }
            if (session != null) {
                session.close();
            }
        } catch (Exception e) {
            // Exceptions on this path are only logged; no error reaches the listener.
            Logger.error(TAG, e);
        }
    }

    private void startAudioRecording() {
        // Needs the audio port and host the session learned in setupAudio, so it is called only
        // after that succeeds.
        if (audioRecorder != null && audioEnabled) {
            audioRecorder.setDestination(session.getAudioPort(), session.getAudioHost());
            audioRecorder.start();
        }
    }

    private void initDisplayParams() {
        // The source size starts as the session's sink size, so computeStandardSize and
        // adjustSinkSize first see source equal to the receiver's size.
        this.model = session.getDevModel();
        this.sinkWidth = session.getSinkWidth();
        this.sinkHeight = session.getSinkHeight();
        this.fallbackWidth = session.getFallbackWidth();
        this.fallbackHeight = session.getFallbackHeight();
        this.sourceWidth = session.getSinkWidth();
        this.sourceHeight = session.getSinkHeight();

        // Init input &output size
        computeStandardSize();
        // Fixed-size sessions stay landscape; others go portrait when the fallback size is taller
        // than wide, for example a 1080x1920 fallback.
        if (needsFixedSize()) {
            adjustSinkSize(false);
        } else {
            adjustSinkSize(session.getFallbackHeight() > session.getFallbackWidth());
        }
    }

    private void computeStandardSize() {
        // Only the width is checked: a 1920-wide source gets 1920x1080 and a 1280-wide one
        // 1280x720 whatever its height; any other size is its own standard, so 1600x900 stays
        // 1600x900.
        if (this.sourceWidth == 1920) {
            standardWidth = 1920;
            standardHeight = 1080;
        } else if (this.sourceWidth == 1280) {
            standardWidth = 1280;
            standardHeight = 720;
        } else {
            standardWidth = this.sourceWidth;
            standardHeight = this.sourceHeight;
        }
        Logger.info(TAG, "standard size ==> " + standardWidth + "  " + standardHeight);
    }

    /**
     * @return boolean true when the sink size must not follow the screen orientation
     */
    boolean needsFixedSize() {
        // An empty or null model becomes an empty string so the substring checks below can run.
        if (TextUtils.isEmpty(model)) model = "";
        // A zero sink dimension also counts as fixed, so setEncodingState ignores changes and
        // initDisplayParams takes the landscape branch.
        return (session.isFixedSize()
                || model.toLowerCase().contains(MODEL_STF_AL00)
                || model.toLowerCase().contains(MODEL_DUK_AL20)
                || sinkWidth == 0
                || sinkHeight == 0
                || forceRestart);
    }

    //adjust sink width & height to the same scale as the source
    private void adjustSinkSize(boolean portrait) {
        // Both factors are 16 and 9 whenever the source size equals the standard size, which
        // computeStandardSize guarantees at setup. They drift only after the bandwidth listener
        // has shrunk the source. For example, an 848x480 source against a 1280x720 standard gives
        // widthFactor 10 and heightFactor 6.
        float widthFactor = (int) ((float) sourceWidth / standardWidth * 16f);
        int heightFactor = (int) ((float) sourceHeight / standardHeight * 9f);
        // Now let's scale the width
        if (portrait) {
            sinkHeight = standardHeight;
            // Width follows height at a 9:16 shape, rounded down to a multiple of 16. For 1080:
            // 1080 / 16 * 9 = 607.5, truncated to 607, then 592, so the sink is 592x1080. With
            // widthFactor 10 and heightFactor 6, a 720 height gives 432.
            sinkWidth = (int) (sinkHeight / widthFactor * heightFactor) / 16 * 16;
            // The session is told the new size in both branches so later reads of its sink size
            // match these fields.
            session.setSinkWidth(sinkWidth);
            session.setSinkHeight(sinkHeight);
        } else {
            // A source no larger than the standard is rounded down to multiples of 16, so 1366x768
            // as its own standard gives 1360x768; a larger one is clamped to the standard size.
            if (sourceWidth <= standardWidth && sourceHeight <= standardHeight) {
                sinkHeight = (int) (sourceHeight / 16.0f) * 16;
                sinkWidth = (int) (sourceWidth / 16.0f) * 16;
            } else {
                sinkWidth = standardWidth;
                sinkHeight = standardHeight;
            }
            session.setSinkHeight(sinkHeight);
            session.setSinkWidth(sinkWidth);
        }

        Logger.info(TAG + "rls", " in run  w "
                + sinkWidth + " h  " + sinkHeight);
    }

    /**
     * @param width  int
     * @param height int
     * @return boolean 初始化成功返回true
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startVirtualDisplay(int width, int height) {
        // The codec is prepared first because the display draws into its input surface;
        // prepareEncoder may switch sinkWidth and sinkHeight to the fallback size.
        if (!prepareEncoder(width, height)) {
            Logger.warn(TAG, "startEncoder failed");
            return false;
        }
        if (mediaProjection == null) {
            Logger.warn(TAG, "mMediaProjection is null");
            return false;
        }
        try {
            displayCallback = new VirtualDisplayCallback(this);
            int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

            // DeviceConfig can replace the public flag with a device-specific flag value.
            if (DeviceConfig.needsExtendedDisplayFlags()) flags = 1 << 31 | 1;

            Logger.info(TAG, "mSinkWidth: " + sinkWidth + " mSinkHeight: " + sinkHeight +
                    " mDpi: " + displayMetrics.densityDpi);
            // Android 14+ refuses a capture whose projection has no callback registered yet.
            projectionCallback = new ProjectionCallback(this);
            mediaProjection.registerCallback(projectionCallback, handler);
            // The display takes the fields, not the width and height arguments, so a fallback size
            // chosen in prepareEncoder is the one captured.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "ScreenCastThread-display", sinkWidth, sinkHeight, displayMetrics.densityDpi,
                    flags, bitrateController.inputSurface, displayCallback, handler);

            // The encoder is not started here: MSG_RESTART_ENCODER runs resumeMirror after 3000
            // ms, and any pending one is removed first so only one start is queued. If
            // DeviceConfig disables the delayed start, nothing in this method starts it.
            if (handler != null && !DeviceConfig.isDelayedStartDisabled()) {
                handler.removeMessages(MSG_RESTART_ENCODER);
                handler.sendEmptyMessageDelayed(MSG_RESTART_ENCODER, 3000);
            }
            // A success report goes out for each display created, rebuilds included.
            SourceDataReport.getInstance().onMirrorSend(sessionId, deviceId, 1, 1, null, null);
            return true;
        } catch (Exception e) {
            reportError(211010, 211013);
            return false;
        }
    }

    /**
     * Reaches the worker through a WeakReference; after clear drops it, incoming messages are
     * ignored.
     */
    private class MirrorHandler extends Handler {
        private WeakReference<ScreenCastWorker> owner;

        MirrorHandler(ScreenCastWorker worker) {
            owner = new WeakReference<ScreenCastWorker>(worker);
        }

        public void clear() {
            if (owner != null) {
                owner.clear();
                owner = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "handleMessage Message:" + msg.what);
            if (owner == null)
                return;
            ScreenCastWorker self = owner.get();
            if (self != null) {
                switch (msg.what) {
                    case MSG_START:
                        if (self.playerListener != null) {
                            self.playerListener.onStart();
                            Logger.info(TAG, "handleMessage start");
                        }
                        break;
                    case MSG_STOP:
                        if (self.playerListener != null) {
                            Logger.info(TAG, "handleMessage stop");
                            // onStop is passed on only while the session is still running, and
                            // once: the listener is dropped before releaseAll. The worker is
                            // released only if a listener is set.
                            if (self.session != null && !self.session.isStopped())
                                self.playerListener.onStop();
                            self.playerListener = null;
                            self.releaseAll();
                        }
                        break;
                    // Error messages carry the two codes in arg1 and arg2.
                    case MSG_ERROR:
                        reportError(msg.arg1, msg.arg2);
                        break;
                    case MSG_RESIZE:
                        try {
                            // The current screen size picks orientation: a screen narrower than
                            // tall, such as 1080x2340, calls adjustSinkSize(true).
                            int width = ScreenUtil.getScreenWidth(session.getContext());
                            int height = ScreenUtil
                                    .getScreenHeight(session.getContext());
                            Logger.info(
                                    "resize",
                                    " width " + width + " height " + height
                                            + " getDevModel "
                                            + session.getDevModel()
                            );
                            resized = true;
                            if (self.session != null && !self.session.isFixedSize()) {
                                adjustSinkSize(width < height);
                            }
                            // Fixed-size sessions skip adjustSinkSize and rebuild at the unchanged
                            // sink size.
                            self.restartVirtualDisplay(sinkWidth, sinkHeight);
                            Logger.info("resize",
                                    " w " + sinkWidth + " h " + " "
                                            + sinkHeight + "   --- > "
                                            + encodingState);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        break;
                    case MSG_RESTART_ENCODER:
                        // Delayed start: creates the VideoEncoder on first use, or restarts the
                        // existing one.
                        self.resumeMirror();
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    @SuppressLint("NewApi")
    private class ProjectionCallback extends MediaProjection.Callback {
        private WeakReference<ScreenCastWorker> owner;

        public ProjectionCallback(ScreenCastWorker worker) {
            owner = new WeakReference<ScreenCastWorker>(worker);
        }

        @Override
        public void onStop() {
            Logger.info(TAG, " MediaProjectionCallback onStop");
            if (null == owner) {
                Logger.info(TAG, "onResumed mReference is null");
                return;
            }
            ScreenCastWorker self = owner.get();
            if (self != null && !self.resized && !released) {
                self.releaseAll();
            }
        }
    }

    /**
     * Installed on the session by resumeMirror and removed before each size change; the rebuild's
     * delayed start calls resumeMirror, which installs it again.
     */
    private CodecListener bandwidthListener = new CodecListener() {
        // bandwidthLimited keeps the controller's last answer; reduced marks that the source was
        // divided by 1.5 and can be scaled back up.
        boolean bandwidthLimited = false;
        boolean reduced = false;

        @Override
        public void onBandwidthReduce(int level) {
            bitrateController.setBitrateLevel(level);
            bandwidthLimited = bitrateController.adjustBitrate(true);
            LeLog.i(TAG, "-------->onBandwidthReduce " + bandwidthLimited);
            // Resizes only while reduced is false. A source 1920 or wider drops to 1280x720
            // without setting reduced, so a later limited report can still shrink it again.
            if (bandwidthLimited && !reduced) {
                LeLog.i(TAG, "  isBitrateLimit " + bandwidthLimited);
                session.setListener(null);
                if (sourceWidth >= 1920) {
                    standardWidth = 1280;
                    standardHeight = 720;
                    sourceWidth = standardWidth;
                    sourceHeight = standardHeight;
                } else {
                    reduced = true;
                    // Divides by 1.5 and rounds down to 16: 1280x720 becomes 853 then 848, and
                    // 480, giving 848x480.
                    sourceWidth = (int) (sourceWidth / 1.5f) / 16 * 16;
                    sourceHeight = (int) (sourceHeight / 1.5f) / 16 * 16;
                }
                // Sink and fallback sizes both take the new source size, so the rebuild and any
                // fallback in prepareEncoder use it.
                sinkWidth = sourceWidth;
                sinkHeight = sourceHeight;
                fallbackWidth = sourceWidth;
                fallbackHeight = sourceHeight;
                // Through MSG_RESIZE this leads to adjustSinkSize and a rebuilt display at the
                // smaller size.
                restartEncoder();
            }
        }

        @Override
        public void onBandwidthRise() {
            LeLog.i(TAG, "-------->onBandwidthRise");
            // Scales back up only after a 1.5 reduction: 848x480 becomes 1272, rounded to 1264, by
            // 720. Without a reduction, a rise only raises the bitrate.
            if (bandwidthLimited && reduced) {
                bandwidthLimited = false;
                reduced = false;
                session.setListener(null);
                sourceWidth = (int) (sourceWidth * 1.5f) / 16 * 16;
                sourceHeight = (int) (sourceHeight * 1.5f) / 16 * 16;
                sinkWidth = sourceWidth;
                sinkHeight = sourceHeight;
                fallbackWidth = sourceWidth;
                fallbackHeight = sourceHeight;
                restartEncoder();
            } else {
                bitrateController.adjustBitrate(false);
            }
        }

        @Override
        public void blockCodec() {
            LeLog.i(TAG, "-------->blockCodec");
            // blockCodec and unlockCodec pause and resume the video encoder only; audio keeps
            // running.
            if (encoder != null) encoder.pause();
        }

        @Override
        public void unlockCodec() {
            LeLog.i(TAG, "-------->unlockCodec");
            if (encoder != null) encoder.resumeEncoding();
        }

        @Override
        public void onBroken() {
            LeLog.i(TAG, "-------->onBroken");
            // A broken connection reports an error and then tears the whole worker down.
            reportError(211020, 211036);
            releaseAll();
        }
    };

    public void resumeMirror() {
        // Clears resized, forceRestart and any pending delayed start, so a direct call and the
        // queued message cannot both start the encoder.
        resized = false;
        forceRestart = false;
        if (handler != null) {
            handler.removeMessages(MSG_RESTART_ENCODER);
        }
        if (null != session) {
            session.setListener(bandwidthListener);
            // An existing encoder is restarted; otherwise the first VideoEncoder is created with
            // the restarting flag and started.
            if (encoder != null) {
                restartEncoder();
            } else {
                try {
                    encoder = new VideoEncoder(session, bitrateController, handler, restarting);
                    encoder.start();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
    }

    /**
     * @param width  int
     * @param height int
     * @return boolean 初始化成功返回true
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean prepareEncoder(int width, int height) {
        Logger.info(TAG, "startEncoder start");
        if (session == null) return false;
        // Drops the current VideoEncoder reference and releases the codec before initialising it
        // again.
        releaseEncoder();

        Logger.info(TAG, "startEncoder"
                + " mSinkWidth: " + sinkWidth + " mSinkHeight: " + sinkHeight +
                " mBitRate: " + bitRate + " FRAME_RATE: " + FRAME_RATE + " IFRAME_INTERVAL: " + IFRAME_INTERVAL);

        // A bitrate the controller already holds, such as one the bandwidth listener set, takes
        // precedence over the constructor's bitRate.
        bitRate = bitrateController.bitrate > 0 ? bitrateController.bitrate : bitRate;

        // On failure the fallback size is tried once, turned to landscape so 720x1280 becomes
        // 1280x720, and the sink fields and session follow it; a second failure reports an error
        // and returns false.
        if (!bitrateController.initScreenRecord(width, height, bitRate, FRAME_RATE, null)) {
            // Finally, try the fallback size in landscape
            if (fallbackHeight > fallbackWidth) {
                int h = fallbackWidth;
                fallbackWidth = fallbackHeight;
                fallbackHeight = h;
            }
            sinkWidth = fallbackWidth;
            sinkHeight = fallbackHeight;
            session.setSinkWidth(sinkWidth);
            session.setSinkHeight(sinkHeight);
            if (!bitrateController.initScreenRecord(fallbackWidth, fallbackHeight, bitRate, FRAME_RATE, null)) {
                reportError(211010, 211013);
                return false;
            }
        }

        Logger.info(TAG, "startEncoder end");

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void releaseEncoder() {
        Logger.info(TAG, "stopEncoder");
        this.encoder = null;
        if (bitrateController != null)
            bitrateController.releaseEncoder();
        Logger.info(TAG, "Surface stopTask");
    }

    /**
     * The listener hears onStop first and only once, since it is cleared right after; then the
     * loop, encoder, audio, projection and codec are stopped.
     */
    public synchronized void shutdown() {
        if (playerListener != null) {
            playerListener.onStop();
            playerListener = null;
        }

        stopped.set(true);
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (audioRecorder != null) {
            audioRecorder.requestStop();
            audioRecorder = null;
        }
        stopProjection();
        if (bitrateController != null) {
            bitrateController.stop();
            bitrateController = null;
        }
        if (null != handler) {
            // Removing all messages cancels a pending delayed start or resize; with handler null,
            // later callbacks post nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        displayCallback = null;
        projectionCallback = null;
        // Interrupting ends the feedback loop's sleep so run can close the session and exit.
        interrupt();
    }

    public synchronized void releaseAll() {
        Logger.info(TAG, "release");
        // Marked before anything else, so ProjectionCallback.onStop, reached again from
        // stopProjection, skips releaseAll.
        released = true;
        if (session != null) {
            // The bandwidth listener is removed before the session is closed.
            session.setListener(null);
            session.close();
        }
        shutdown();
    }

    @SuppressLint("NewApi")
    private void stopProjection() {
        Logger.info(TAG, "stopProjection");
        try {
            // The display is released before the projection is stopped.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                Logger.info(TAG, "mMediaProjection.stop");
                // The callback is unregistered, then its onStop is called directly, so the release
                // check runs here rather than from the system.
                if (projectionCallback != null) {
                    mediaProjection.unregisterCallback(projectionCallback);
                    projectionCallback.onStop();
                    projectionCallback = null;
                }
                mediaProjection.stop();
                mediaProjection = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * @param ext int
     * @param sub int
     */
    private void reportError(int ext, int sub) {
        // Each error is reported with the sub code and passed with both codes to the listener if
        // one is still set; after shutdown has cleared it, only the report goes out.
        SourceDataReport.getInstance().onMirrorSend(sessionId, deviceId, 1, 0, String.valueOf(sub), null);
        if (playerListener != null) {
            playerListener.onError(ext, sub);
        }
    }
}
