/*
 * Drives Android screen mirroring. It gets a MediaProjection, or a DisplayManager virtual display
 * when no projection intent is given, and routes the captured frames through a GL MirrorRenderer
 * or straight into a video encoder's input surface, with an audio encoder running alongside.
 * Start-up runs init, then startCapture, which computes the size, builds the codec with initCodec
 * and calls startCaptureTask; the renderer's onStart callback then calls createVirtualDisplay,
 * which starts audio and sets running. Every rebuild goes through MSG_RESET_ENCODER on a
 * main-looper handler, guarded by the creating and encoderResetting flags. External-video mode
 * skips all of this and forwards caller frames to ExternalVideoEncoder.
 */
package com.hpplay.component.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCapture;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.display.ScreenCastDisplayListener;
import com.hpplay.component.screencapture.egl.MirrorRenderer;
import com.hpplay.component.screencapture.encode.AudioEncoder;
import com.hpplay.component.screencapture.encode.AudioPcmEncoder;
import com.hpplay.component.screencapture.encode.AudioRecordEncoder;
import com.hpplay.component.screencapture.encode.EncodeController;
import com.hpplay.component.screencapture.encode.EncodeSizeUtils;
import com.hpplay.component.screencapture.encode.ExternalVideoEncoder;
import com.hpplay.component.screencapture.encode.ImageListener;
import com.hpplay.component.screencapture.encode.ReleaseListener;
import com.hpplay.component.screencapture.encode.VideoCallbackEncoder;
import com.hpplay.component.screencapture.encode.VideoEncodeThread;
import com.hpplay.component.screencapture.encode.VideoEncoder;
import com.hpplay.component.screencapture.view.SecondMirrorView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 屏幕采集管理类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureController extends IScreenCapture {
    private static final String TAG = "ScreenController";

    /**
     * MSG_* are the what-codes ScreenMessageHandler handles. RESET_BITRATE_DELAY_MS is how long
     * limitBitrate waits before restoring the bitrate. MAX_BITRATE_LIMIT is the cap, 1,500,000,
     * used in encode mode 2. INFO_RESOLUTION is the onInfo code reportResolution sends.
     * CHECK_DELAY_MS is the wait after a display is created before the resolution is reported.
     */
    public static final int
            MSG_ERROR = 100,
            MSG_RESET_ENCODER = 101,
            MSG_SET_BITRATE = 102,
            MSG_REPORT_RESOLUTION = 103,
            RESET_BITRATE_DELAY_MS = 4 * 1000,
            MAX_BITRATE_LIMIT = 1500 * 1000,
            INFO_RESOLUTION = 10,
            CHECK_DELAY_MS = 1 * 1000;

    /**
     * display params
     **/
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Name given to each virtual display that createVirtualDisplay creates, whether through
     * DisplayManager or through MediaProjection.
     */
    private static final String DISPLAY_NAME = "ScreenCastThread-display";
    /**
     * media params
     **/
    private int width = 1920, height = 1080, bitrate = 9 * 1024 * 1024, frameRate = 60, frameInterval = 5;

    /**
     * projection
     **/
    private Intent projectionIntent;
    /**
     * Public flag that resize treats as a special state, like full screen or a hidden or paused
     * mirror, in which an automatic resize of type 1 is skipped.
     */
    public boolean lockScreen = false;
    /**
     * Set true when MSG_RESET_ENCODER starts a rebuild and cleared when createVirtualDisplay
     * finishes or initCodec fails. While it is true, stopEncoder pauses the encode task,
     * createVirtualDisplay may reuse the existing display, and onStart is not sent again.
     */
    private final AtomicBoolean encoderResetting = new AtomicBoolean();
    private Context context;
    private VideoEncoder videoEncoder;
    private EncodeController encodeTask;
    private AudioEncoder audioEncoder;
    private MediaProjection mediaProjection;
    private ProjectionCallback projectionCallback;
    public DisplayManager displayManager;
    private IScreenCaptureCallbackListener callbackListener;
    private VirtualDisplay virtualDisplay;
    /**
     * surfaceMode selects the renderer path in startCaptureTask; it starts true and no method here
     * assigns it. submixAuth is read once in init and passed to each AudioRecordEncoder.
     */
    private boolean expansionScreen, surfaceMode = true, submixAuth;
    /**
     * captureSource is passed as the flags argument when a virtual display is created. It is 2
     * while an expansion screen is active, and 2 also blocks display reuse. A displayDpi of 0
     * means the screen density from displayMetrics is used.
     */
    private int captureSource = 1, displayDpi = 0;
    private String videoEncodeType = "video/avc";
    private boolean externalVideo = false, fullScreenMode = false;
    private String mirrorMode = "game";
    private ExternalVideoEncoder externalVideoThread;
    /**
     * Counts how many times the projection stop callback has rebuilt the encoder. startCapture
     * resets it to 0, and ProjectionCallback stops rebuilding once it reaches 3.
     */
    public int restartCount;
    /**
     * running becomes true when a display has been set up and false on stop or renderer exit.
     * savedLandscape holds the orientation at pause or hide time so that resume and show can tell
     * whether the device turned in between.
     */
    private boolean running = false, savedLandscape;

    /**
     * second mirror view
     **/
    private MirrorRenderer mirrorRenderer;
    private SecondMirrorView secondMirrorView;
    /**
     * watermark params
     **/
    private boolean watermarkVisible = false;
    /**
     * watermark params
     **/
    private Bitmap watermarkBitmap;
    private Rect watermarkRect;
    private float watermarkX, watermarkY;
    /**
     * rotation is in degrees and goes to each new MirrorRenderer. audioType is the last applied
     * audio mode that startAudioEncoder compares against, and watermarkMode is the global flag
     * passed to setWatermark.
     */
    private int watermarkMode = 0, rotation = 0, audioType, audioCaptureMode;
    private boolean requestAudioFocus, pictureAdjust;
    private Bitmap landscapeMirrorBitmap;
    private Bitmap portraitMirrorBitmap;
    private Handler handler;
    private ScreenCastDisplayListener displayListener;
    /**
     * Allows createVirtualDisplay to retarget and resize the existing display during a reset
     * instead of releasing it and creating a new one.
     */
    private boolean displayReuse = true;
    /**
     * Set by stopCapture and cleared by startCapture. While it is set, startAudioEncoder does
     * nothing, so a late audio switch cannot restart audio after a stop.
     */
    private boolean captureStopped = false;
    /**
     * Rotation stored by adjustPictureRotation when an expansion screen starts, while rotation
     * itself is set to 0; it is restored when the expansion ends.
     */
    private int savedRotation = 0;
    /**
     * 1 means automatic sizing, which depends on the expansion and full-screen state in
     * updateResolution. Any other value goes to computeSize, with true only for 2.
     */
    private int resizeMode = 1;
    /**
     * Set when a reset begins and cleared when display creation finishes, when codec init fails or
     * on stopCapture. Further MSG_RESET_ENCODER messages are dropped while it is set, so two
     * rebuilds never overlap.
     */
    private final AtomicBoolean creating = new AtomicBoolean(false);
    private int renderMode = 0;
    /**
     * Number of failed startAudioEncoder attempts in a row; it is reset to 0 on success and limits
     * retries to one.
     */
    private int audioRetryCount;
    /**
     * Backs the encode surface used in yuv_i420 mode, where no MediaCodec exists and the renderer
     * hands frames to the callback listener.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Holds the controller only weakly, so the callback registered with the system projection does
     * not keep the controller reachable after it is dropped.
     */
    private static class ProjectionCallback extends MediaProjection.Callback {
        private final WeakReference<ScreenCaptureController> controllerRef;

        public ProjectionCallback(ScreenCaptureController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void onStop() {
            try {
                CLog.i(TAG, " MediaProjectionCallback onStop");
                // Stops only when the controller is gone, is not running, or has already been
                // rebuilt three times. Otherwise it rebuilds. Example: a fourth onStop after three
                // restarts only clears running.
                if (controllerRef.get() == null || !controllerRef.get().isRunning() || controllerRef.get().restartCount >= 3) {
                    CLog.i(TAG, "isRunning = false");
                    if (controllerRef.get() != null) controllerRef.get().running = false;
                } else {
                    CLog.i(TAG, "MediaProjectionCallback onStop restart encoder");
                    controllerRef.get().restartCount++;
                    // resetEncoder only posts MSG_RESET_ENCODER, so the rebuild happens later on
                    // the main looper, not inside this callback.
                    controllerRef.get().resetEncoder();
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }
    }

    @Override
    public void init(Context context, ParamsMap paramsMap) {
        // The handler is created first because resets, errors and delayed bitrate and resolution
        // messages all go through it; init must therefore run before startCapture.
        handler = new ScreenMessageHandler(this);
        // In external-video mode the display block below is skipped, so displayManager,
        // displayListener and displayMetrics stay unset in that mode.
        externalVideo = Boolean.parseBoolean(paramsMap.getParam("is_external_video", false).toString());
        rotation = paramsMap.getIntParam("rotation");
        pictureAdjust = paramsMap.getBooleanParam("picture_adjust");
        this.context = context;
        if (!externalVideo) {
            submixAuth = Boolean.parseBoolean(paramsMap.getParam("is_submix_auth", false).toString());
            displayListener = new ScreenCastDisplayListener(this);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // Default-display metrics give the dpi that createVirtualDisplay falls back to when no
            // dpi was set.
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            EncodeSizeUtils.detectDeviceSize();
        }
    }

    @Override
    public void setFrameInterval(int interval) {
        this.frameInterval = interval;
    }

    @Override
    public void setResolution(int w, int h, boolean resize) {
        // A request for the size already stored is ignored. This method stores the new size in
        // EncodeSizeUtils but does not reset the encoder.
        if (EncodeSizeUtils.getSinkSize()[0] == w && EncodeSizeUtils.getSinkSize()[1] == h) {
            return;
        }
        EncodeSizeUtils.setSinkSize(w, h, resize);
        CLog.i(TAG, "setResolution width : " + w + "   height ： " + h);
    }

    public boolean isExternalVideo() {
        return externalVideo;
    }

    /**
     * A rotated picture outside expansion is always reset. Without a renderer (before the capture
     * starts, or while a reset rebuilds it) nothing else is done. In the special states an
     * automatic resize (type 1) is ignored.
     */
    @Override
    public void resize(int type) {
        // resizeMode is stored even on the early-return paths, so the no-argument resize and
        // updateResolution use the latest type.
        this.resizeMode = type;
        CLog.i(TAG, "resize  " + type + " mRotation  " + rotation + "  " + expansionScreen + " isFullScreen " + fullScreenMode + "  mLockScreen :  " + lockScreen);
        // A saved rotation counts as well, so a picture whose rotation was zeroed for expansion is
        // still restored once expansion ends.
        if ((rotation > 0 || savedRotation > 0) && !expansionScreen) {
            adjustPictureRotation(false);
            resetEncoder();
            return;
        }
        if (mirrorRenderer == null) return;
        if (fullScreenMode || expansionScreen || mirrorRenderer.isMirrorHidden() || lockScreen || mirrorRenderer.isPaused()) {
            if (type == 1) return;
            CLog.i(TAG, " custom control resize ");
            resetEncoder();
            return;
        }
        CLog.i(TAG, "resize  w and h " + width + " " + height);
        resetEncoder();
    }

    @Override
    public void resize() {
        CLog.i(TAG, "auto resize  " + resizeMode);
        if (resizeMode == 1) {
            resize(resizeMode);
        }
    }

    @Override
    public void setBitRate(int bitrate) {
        CLog.i(TAG, "setBitRate " + bitrate);
        // The change test uses the old field value, which is why the field is assigned last. The
        // encoder is updated only after init has created the handler.
        if (handler != null && videoEncoder != null) {
            if (this.bitrate != bitrate) videoEncoder.setBitrate(bitrate);
        }
        if (mirrorRenderer != null) {
            if (this.bitrate != bitrate) mirrorRenderer.setBitrate(bitrate);
        }
        this.bitrate = bitrate;
    }

    /**
     * audioCaptureMode and requestAudioFocus are updated before startAudioEncoder but audioType only
     * after it. The skip check therefore compares the requested mode with the previous one.
     */
    @Override
    public void setAudioSwitch(int audioMode, int captureMode, boolean requestFocus, boolean change) {
        this.audioCaptureMode = captureMode;
        this.requestAudioFocus = requestFocus;
        if (change) startAudioEncoder(audioMode);
        this.audioType = audioMode;
    }

    @Override
    public void setFrameRate(int fps) {
        // Stored as well, so a renderer created later starts with this rate.
        this.frameRate = fps;
        if (mirrorRenderer != null) mirrorRenderer.setFrameRate(frameRate);
    }

    @Override
    public void screenShot(String ratio, int requestId) {
        // A request made before the renderer exists is dropped without any callback.
        if (mirrorRenderer != null) mirrorRenderer.screenShot(ratio, requestId, callbackListener);
    }

    @Override
    public void screenRecord(String ratio) {
    }

    @Override
    public void setExpansionScreenInfo(Activity activity, View dialog) {
        CLog.i(TAG, "setExpansionScreenInfo " + (activity == null));
        // The old listener is quit before the new activity is attached. An expansion screen needs
        // both activity and dialog; with a null handler, display events arrive on the calling
        // thread's looper.
        try {
            if (displayListener != null) displayListener.quit(false);
            if (displayListener != null) displayListener.setActivity(activity, dialog);
            if (activity != null && dialog != null) {
                captureSource = 2;
                expansionScreen = true;
                if (displayManager != null && displayListener != null) displayManager.registerDisplayListener(displayListener, null);
            } else {
                try {
                    expansionScreen = false;
                    if (displayManager != null) displayManager.unregisterDisplayListener(displayListener);
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Works only when pictureAdjust is on. Entering expansion stores the rotation and sets it to
     * 0; leaving restores it if it was above 0. Example: a landscape device at 180 becomes 90; a
     * portrait device at 90 or 270 becomes 180.
     */
    private void adjustPictureRotation(boolean expansion) {
        if (pictureAdjust) {
            if (expansion) {
                savedRotation = rotation;
                rotation = 0;
            } else {
                if (savedRotation > 0) rotation = savedRotation;
            }
            CLog.i(TAG, "++++++++++++pictureAdjustHandle++++++++++++++++");
            if (EncodeSizeUtils.isDeviceLandscape() && rotation == 180) {
                rotation = 90;
                CLog.i(TAG, "++++++++++++ mRotation = 90;++++++++++++++++");
            } else if (!EncodeSizeUtils.isDeviceLandscape() && (rotation == 90 || rotation == 270)) {
                CLog.i(TAG, "++++++++++++   mRotation = 180;++++++++++++++++");
                rotation = 180;
            }
        }
    }

    @Override
    public void switchExpansionScreen(boolean expansion) {
        CLog.i(TAG, "switchExpansionScreen " + expansion + " hash code " + hashCode());
        // Leaving expansion reports onStop(1) and sets the source back to 1, and callbackListener
        // must already be set for that. Every other call sets the source to 2.
        adjustPictureRotation(expansion);
        if (expansionScreen && !expansion) {
            captureSource = 1;
            callbackListener.onStop(1);
        } else {
            captureSource = 2;
        }
        expansionScreen = expansion;
        // When expansion ends, the listener's mirror is quit, dismissed and released before the
        // encoder is rebuilt.
        if (!expansion && displayListener != null) {
            displayListener.quit(true);
            displayListener.dismissMirror();
            displayListener.releaseMirror();
        }
        // A rebuild is posted only while capturing; otherwise the new state is used by the next
        // startCapture.
        if (isRunning()) {
            CLog.i(TAG, "switchExpansionScreen resetEncoder " + hashCode());
            resetEncoder();
        }
    }

    @Override
    public void setFullScreenMode(boolean fullScreen) {
        this.fullScreenMode = fullScreen;
    }

    @Override
    public void setMirrorMode(String mode) {
        mirrorMode = mode;
        if (mirrorRenderer != null) mirrorRenderer.setMirrorMode(mirrorMode);
    }

    @Override
    public void setFrameCallbackListener(IScreenCaptureCallbackListener callback) {
        this.callbackListener = callback;
        if (externalVideoThread != null) externalVideoThread.setCallbackListener(callbackListener);
    }

    @Override
    public void pauseEncoder(boolean audioPause) {
        // The orientation is stored so resumeEncoder can detect a rotation during the pause. With
        // a renderer the pause is only a flag; without one the encode task is stopped and resume
        // has to rebuild it.
        savedLandscape = EncodeSizeUtils.isDeviceLandscape();
        if (audioEncoder != null && (audioPause)) audioEncoder.pause();
        CLog.i(TAG, "---- pauseEncoder----");
        if (mirrorRenderer != null) {
            mirrorRenderer.setPaused(true);
        } else {
            if (encodeTask != null) encodeTask.stopEncode();
        }
    }

    @Override
    public void resumeEncoder() {
        CLog.i(TAG, "---- resumeEncoder----");
        if (audioEncoder != null) audioEncoder.resumeEncode();
        // The size is recomputed first. If the orientation is unchanged and a renderer exists, it
        // is only unpaused; every other case does a full reset, because the size may differ or the
        // encoder was stopped.
        updateResolution();
        if (EncodeSizeUtils.isDeviceLandscape() == savedLandscape) {
            if (mirrorRenderer != null) {
                mirrorRenderer.setPaused(false);
            } else {
                resetEncoder();
            }
        } else {
            resetEncoder();
        }
    }

    @Override
    public boolean isSupportEncodeType(String type) {
        return VideoEncoder.supportsType(type);
    }

    @Override
    public void setVideoEncodeType(String type) {
        this.videoEncodeType = type;
    }

    @Override
    public void resetEncoder() {
        CLog.i(TAG, "---- resetEncoder----");
        // Lowers the bitrate before the rebuild so the new encoder starts from the capped value;
        // the rebuild itself runs from the handler message.
        limitBitrate();
        if (expansionScreen && displayListener != null) {
            CLog.i(TAG, "---- screenCastDisplayListener release ----");
            displayListener.releaseMirror();
        }
        if (handler != null) {
            handler.sendEmptyMessage(MSG_RESET_ENCODER);
        }
    }

    @Override
    public void updatePCMData(final int channel, final int bits, final int sampleRate, final byte[] pcmData, final int offset, final int length) {
        // pushAudioData takes sample rate, bits and channel in a different order from this
        // method's parameters; without an audio encoder the data is dropped.
        if (audioEncoder != null) audioEncoder.pushAudioData(sampleRate, bits, channel, pcmData, offset, length);
    }

    @Override
    public void updateVideoData(final byte[] videoData, final int length, final int uvSize) {
        // Frames are used only after startCapture has created the external encoder in
        // external-video mode; otherwise they are dropped.
        if (externalVideoThread != null) externalVideoThread.enqueueFrame(videoData, 0, length);
    }

    @Override
    public boolean startCapture(final Intent mediaProjectionIntent) {
        // Clears the stop state so audio can start again and the projection restart budget is
        // full.
        restartCount = 0;
        captureStopped = false;
        this.projectionIntent = mediaProjectionIntent;
        if (externalVideo) {
            if (externalVideoThread != null) externalVideoThread.release();
            fullScreenMode = true;
            externalVideoThread = new ExternalVideoEncoder();
            externalVideoThread.setCallbackListener(callbackListener);
            externalVideoThread.start();
        } else {
            // A null intent is only logged; createVirtualDisplay then creates the display through
            // DisplayManager instead of a projection.
            if (mediaProjectionIntent == null) CLog.w(TAG, "mMediaProjection is null");
            updateResolution();
            // On failure initCodec has already reported error 120105113 through onInfo, so this
            // only returns false.
            if (!initCodec()) {
                CLog.w(TAG, "initCodec failed");
                return false;
            } else {
                startCaptureTask();
            }
        }
        return true;
    }

    /**
     * The field is cleared after stopping so the skip check in startAudioEncoder sees that no
     * encoder exists.
     */
    void releaseAudioEncoder() {
        if (audioEncoder != null) {
            audioEncoder.stopEncode();
            audioEncoder = null;
        }
    }

    public synchronized void startAudioEncoder(int audioMode) {
        try {
            // Skipped when an encoder with the same capture mode and audio mode already exists, or
            // after stopCapture.
            if ((audioEncoder != null && audioEncoder.getCaptureMode() == audioCaptureMode && audioMode == audioType) || captureStopped) {
                CLog.w(TAG, "startAudioEncoder ignore");
                return;
            }
            releaseAudioEncoder();
            // Mode 1 encodes PCM pushed through updatePCMData; modes 2 to 4 record with
            // AudioRecordEncoder. Any other value leaves no encoder, since the old one was already
            // released.
            switch (audioMode) {
                case 1:
                    audioEncoder = new AudioPcmEncoder();
                    break;
                case 2:
                case 3:
                    audioEncoder = new AudioRecordEncoder(context, submixAuth, requestAudioFocus);
                    break;
                case 4:
                    audioEncoder = new AudioRecordEncoder(context, submixAuth, requestAudioFocus, 4);
                    break;
                default:
                    return;
            }
            audioEncoder.setCallbackListener(callbackListener);
            audioEncoder.setCaptureMode(audioCaptureMode);
            if (audioEncoder instanceof AudioRecordEncoder) {
                // only mode 3 hands the media projection to the recorder
                ((AudioRecordEncoder) audioEncoder).startCapture(audioMode == 3 ? mediaProjection : null);
            }
            // captureStopped is checked again because stopCapture can set it while the encoder is
            // being built; the new encoder is then released, not started.
            if (!captureStopped) {
                audioEncoder.start();
            } else {
                audioEncoder.release();
                CLog.w(TAG, "startAudioEncoder ignore and release");
            }
            audioRetryCount = 0;
        } catch (Exception e) {
            // One retry: the first failure sets the count to 1 and calls again; a second failure
            // sets it to 2 and gives up with no encoder. Success resets the count.
            audioRetryCount++;
            audioEncoder = null;
            if (audioRetryCount < 2) startAudioEncoder(audioMode);
        }
    }

    /**
     * Runs on the main looper and holds the controller weakly, so pending delayed messages do not
     * keep a stopped controller reachable.
     */
    static class ScreenMessageHandler extends Handler {
        WeakReference<ScreenCaptureController> controllerRef;

        public ScreenMessageHandler(ScreenCaptureController controller) {
            super(Looper.getMainLooper());
            controllerRef = new WeakReference<>(controller);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (controllerRef.get() == null) return;
            try {
                switch (msg.what) {
                    case MSG_ERROR:
                        // arg1 of -1 reports error 120105112 with the message object's text; any
                        // other value only tells the listener onStop(0).
                        if (msg.arg1 == -1) {
                            controllerRef.get().reportError(120105112, msg.obj.toString());
                        } else {
                            if (controllerRef.get().callbackListener != null)
                                controllerRef.get().callbackListener.onStop(0);
                        }
                        break;
                    case MSG_RESET_ENCODER:
                        // A reset arriving while one is in progress is dropped, not queued.
                        if (controllerRef.get().creating.get()) {
                            CLog.i(TAG, " ----->> capture is creating ");
                            return;
                        }
                        controllerRef.get().creating.set(true);
                        controllerRef.get().encoderResetting.set(true);
                        // The size is recomputed before any rebuild, so the new encoder and
                        // renderer use the current orientation and mode.
                        controllerRef.get().updateResolution();
                        // yuv_i420 has no MediaCodec to release, so it goes straight to rebuilding
                        // the renderer.
                        if (controllerRef.get().isYuvI420()) {
                            controllerRef.get().startCaptureTask();
                            break;
                        } else {
                            // The new codec is created only after the old encode task reports
                            // release. If init fails both flags are cleared so a later reset can
                            // run.
                            controllerRef.get().stopEncoder(new ReleaseListener() {
                                @Override
                                public void onRelease() {
                                    boolean codecState = controllerRef.get().initCodec();
                                    CLog.i(TAG, "encoder release onCompletion " + codecState);
                                    if (codecState) {
                                        controllerRef.get().startCaptureTask();
                                    } else {
                                        controllerRef.get().encoderResetting.set(false);
                                        controllerRef.get().creating.set(false);
                                        CLog.i(TAG, "MSG_RESET_ENCODER error ");
                                    }
                                }
                            });
                        }
                        break;
                    case MSG_SET_BITRATE:
                        // Delivered by limitBitrate after its delay; it goes through setBitRate so
                        // the encoder and renderer receive the restored value.
                        controllerRef.get().setBitRate(msg.arg1);
                        break;
                    case MSG_REPORT_RESOLUTION:
                        controllerRef.get().reportResolution();
                        break;
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }
    }

    /**
     * yuv_i420 needs no codec. RGB sets up VideoEncoder with an ImageListener and no encode task.
     * Other types use an asynchronous MediaCodec.Callback on Android M and later, or a started
     * polling VideoEncodeThread below M; both post errors to the handler.
     */
    private boolean initCodec() {
        CLog.i(TAG, "initCodec start");
        try {
            if (isYuvI420()) return true;
            videoEncoder = new VideoEncoder();
            if (!TextUtils.equals(videoEncodeType, "RGB")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    encodeTask = new VideoCallbackEncoder(callbackListener, videoEncoder, handler);
                    // The encoder returns the frame rate it accepted, which replaces the requested
                    // one.
                    frameRate = videoEncoder.initEncoder(width, height, bitrate, frameRate, frameInterval, videoEncodeType, surfaceMode, (MediaCodec.Callback) encodeTask);
                } else {
                    frameRate = videoEncoder.initEncoder(width, height, bitrate, frameRate, frameInterval, videoEncodeType, surfaceMode, null);
                    CLog.i(TAG, "++++++++++++++++++ " + (handler == null));
                    encodeTask = new VideoEncodeThread(callbackListener, videoEncoder, handler);
                    encodeTask.start();
                }
            }
            CLog.i(TAG, "encode w and h " + width + " " + height);
            if (TextUtils.equals(videoEncodeType, "RGB")) {
                videoEncoder.initEncoder(width, height, bitrate, frameRate, frameInterval, videoEncodeType, surfaceMode, null);
                ImageListener imageListener = new ImageListener(width, height, callbackListener);
                videoEncoder.setListener(imageListener);
            }
            CLog.i(TAG, "initCodec end");
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
            reportError(120105113, CLog.getExceptionStr(e));
            return false;
        }
    }

    @Override
    public void requestKeyFrame() {
        try {
            // Without a video encoder, as in yuv_i420 or external mode before init, the request
            // does nothing.
            if (videoEncoder != null) videoEncoder.requestSyncFrame();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void setSecondMirrorView(View mirrorView) {
        // The view must be a SecondMirrorView. If no renderer exists yet, it is applied after the
        // next renderer starts.
        this.secondMirrorView = (SecondMirrorView) mirrorView;
        if (secondMirrorView != null && mirrorRenderer != null) mirrorRenderer.setSecondMirrorView(secondMirrorView);
    }

    @Override
    public void setWatermarkInfo(Bitmap bitmap, Rect rect, float x, float y, int global) {
        // The values are kept so each recreated renderer gets the same watermark in
        // createMirrorRenderer.
        this.watermarkBitmap = bitmap;
        this.watermarkRect = rect;
        this.watermarkX = x;
        this.watermarkY = y;
        this.watermarkMode = global;
        if (mirrorRenderer != null) mirrorRenderer.setWatermark(bitmap, rect, x, y, global);
    }

    @Override
    public void watermarkInvisible() {
        this.watermarkVisible = false;
        if (mirrorRenderer != null) mirrorRenderer.hideWatermark();
    }

    @Override
    public void watermarkVisible() {
        this.watermarkVisible = true;
        if (mirrorRenderer != null) mirrorRenderer.showWatermark();
    }

    @Override
    public void disPlayReuse(boolean reuse) {
        this.displayReuse = reuse;
    }

    @Override
    public void hideMirrorScreen(Bitmap landscapeMirrorBitmap, Bitmap portraitMirrorBitmap) {
        this.landscapeMirrorBitmap = landscapeMirrorBitmap;
        this.portraitMirrorBitmap = portraitMirrorBitmap;
        savedLandscape = EncodeSizeUtils.isDeviceLandscape();
        if (mirrorRenderer != null)
            mirrorRenderer.hideMirrorScreen(width > height ? landscapeMirrorBitmap : portraitMirrorBitmap);
    }

    @Override
    public void showMirrorScreen() {
        if (mirrorRenderer != null) {
            updateResolution();
            // Showing again only unhides the picture when the orientation matches the one at hide
            // time; otherwise a reset rebuilds it at the new size.
            if (EncodeSizeUtils.isDeviceLandscape() == savedLandscape) {
                mirrorRenderer.showMirrorScreen();
            } else {
                resetEncoder();
            }
        }
    }

    @Override
    public void setRotation(int rotation, boolean pictureAdjustHandle) {
        this.rotation = rotation;
        this.pictureAdjust = pictureAdjustHandle;
        adjustPictureRotation(false);
        // Setting a rotation also forces full-screen mode, which changes how updateResolution
        // computes the size.
        fullScreenMode = true;
        if (running) resetEncoder();
    }

    @Override
    public VirtualDisplay getVirtualDisplay() {
        return virtualDisplay;
    }

    @Override
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    /**
     * The task is paused only during a reset. The listener is called when the task releases its
     * encoder; stopCapture passes null since nothing follows.
     */
    private void stopEncoder(ReleaseListener listener) {
        CLog.i(TAG, "stopEncoder");
        if (encoderResetting.get() && encodeTask != null) {
            encodeTask.pause();
        }
        if (encodeTask != null) encodeTask.setListener(listener);
        CLog.i(TAG, " Surface stopTask ");
    }

    /**
     * Only tears down a projection whose callback was registered, which happens only in
     * createVirtualDisplay. The projection's mContext reference is cleared before the field is
     * dropped.
     */
    private void stopProjection() {
        CLog.i(TAG, " ----->> stopProjection ");
        if (mediaProjection != null) {
            if (projectionCallback != null) {
                mediaProjection.unregisterCallback(projectionCallback);
                mediaProjection.stop();
                clearContextField(mediaProjection);
                mediaProjection = null;
            }
        }
    }

    public void startCaptureTask() {
        CLog.i(TAG, " ----->> start check capture type... ");
        // The size helper may resize only while an expansion screen is active.
        EncodeSizeUtils.setResizeEnabled(expansionScreen);
        if (surfaceMode) {
            if (audioEncoder != null) audioEncoder.setCallbackListener(callbackListener);
            if (mirrorRenderer != null) {
                // The new renderer is created only after the old one reports release, so two
                // renderers never exist on one surface at once.
                stopRenderer(new ReleaseListener() {
                    @Override
                    public void onRelease() {
                        CLog.i(TAG, " ----->> egl released ...  ");
                        createMirrorRenderer();
                    }
                });
            } else {
                createMirrorRenderer();
            }
        } else {
            // Without a renderer the display draws straight into the encoder's input surface.
            createVirtualDisplay(videoEncoder.inputSurface);
        }
    }

    private synchronized void createMirrorRenderer() {
        Surface surface;
        if (isYuvI420()) {
            // In yuv_i420 mode the renderer draws into a SurfaceTexture surface, not into a codec
            // input.
            surface = createEncodeSurface();
        } else {
            surface = videoEncoder.inputSurface;
        }
        // All stored settings, including bitrate, frame rate and watermark, are copied onto the
        // new renderer, because earlier setter calls only reached the renderer that existed at the
        // time.
        mirrorRenderer = new MirrorRenderer(width, height, rotation, renderMode, pictureAdjust, surface, renderCallback);
        mirrorRenderer.setEncodeType(videoEncodeType);
        mirrorRenderer.setFrameRate(frameRate);
        mirrorRenderer.setBitrate(bitrate);
        if (watermarkBitmap != null && watermarkRect != null)
            mirrorRenderer.setWatermark(watermarkBitmap, watermarkRect, watermarkX, watermarkY, watermarkMode);
        if (watermarkVisible) mirrorRenderer.showWatermark();
        else mirrorRenderer.hideWatermark();
        if (isYuvI420()) mirrorRenderer.setCallbackListener(callbackListener);
        // Starting calls renderCallback.onStart with the renderer's input surface, which creates
        // the virtual display.
        mirrorRenderer.start();
    }

    private boolean isYuvI420() {
        // Matches by suffix, so any encode type ending in yuv_i420 selects the codec-less path.
        return videoEncodeType.endsWith("yuv_i420");
    }

    /**
     * The field is cleared at once, while the listener is told when the release itself completes.
     */
    public synchronized void stopRenderer(ReleaseListener onReleaseListener) {
        if (mirrorRenderer != null) {
            mirrorRenderer.release(onReleaseListener);
            mirrorRenderer = null;
        }
    }

    @Override
    public void setCaptureSource(int source) {
        this.captureSource = source;
    }

    @Override
    public void setDisplayDpi(int dpi) {
        this.displayDpi = dpi;
    }

    @Override
    public void setSampleRate(int sampleRateHz) {
        if (audioEncoder != null) audioEncoder.setSampleRate(sampleRateHz);
    }

    @Override
    public void setChannelMode(int channelMode) {
        if (audioEncoder != null) audioEncoder.setChannelMask(channelMode);
    }

    @Override
    public void setEncodeFormat(int mode) {
        if (audioEncoder != null) audioEncoder.setEncoding(mode);
    }

    /**
     * An existing projection is kept across resets; a new one is made only when an intent exists
     * and none is active.
     */
    private void prepareProjection() {
        CLog.i(TAG, "geneMediaProjection");
        if (projectionIntent != null && mediaProjection == null) {
            stopProjection();
            final MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, projectionIntent);
        }
    }

    public void createVirtualDisplay(final Surface surface) {
        try {
            CLog.i(TAG, "create Capture Display");
            VirtualDisplayCallback virtualDisplayCallback = new VirtualDisplayCallback(this);
            if (expansionScreen) {
                CLog.i(TAG, "++++++++++create expansion screen capture +++++++++++ ");
            }
            // When no dpi was set, the screen density from init is used, and it then stays in the
            // field for later displays.
            if (displayDpi == 0) displayDpi = displayMetrics.densityDpi;
            // Reuse only happens during a reset, with an existing display, reuse allowed and
            // source other than 2; the display is then retargeted to the new surface and size
            // without a new projection.
            if (encoderResetting.get() && virtualDisplay != null && displayReuse && captureSource != 2) {
                CLog.i(TAG, " reuse display ...");
                virtualDisplay.setSurface(surface);
                virtualDisplay.resize(width, height, displayDpi);
            } else {
                if (virtualDisplay != null) virtualDisplay.release();
                prepareProjection();
                CLog.i(TAG, "mWidth: " + width + " mHeight: " + height + " mDpi: " + displayMetrics.densityDpi + " mSourceFlag " + captureSource);
                if (projectionIntent == null) {
                    // Without a projection intent the display comes from DisplayManager, with
                    // captureSource used as the flags.
                    virtualDisplay = displayManager.createVirtualDisplay(DISPLAY_NAME, width, height, displayDpi, surface, captureSource, virtualDisplayCallback, handler);
                } else {
                    projectionCallback = new ProjectionCallback(this);
                    // The stop callback is registered before the display is created so a
                    // projection stop during creation still reaches ProjectionCallback.
                    mediaProjection.registerCallback(projectionCallback, handler);
                    virtualDisplay = mediaProjection.createVirtualDisplay(DISPLAY_NAME, width, height, displayDpi, captureSource, surface, virtualDisplayCallback, handler);
                }
                virtualDisplayCallback.setVirtualDisplay(virtualDisplay);
                // onStart is reported only for a first start, not when a reset creates a new
                // display.
                if (callbackListener != null && !encoderResetting.get()) {
                    CLog.i(TAG, " call on start ...");
                    callbackListener.onStart((expansionScreen) ? 1 : 0);
                }
            }
            // Audio starts only after a display exists. Both reset flags are cleared here, ending
            // the guard set in MSG_RESET_ENCODER.
            startAudioEncoder(audioType);
            encoderResetting.set(false);
            creating.set(false);
            running = true;
            handler.sendEmptyMessageDelayed(MSG_REPORT_RESOLUTION, CHECK_DELAY_MS);
        } catch (Exception e) {
            CLog.w(TAG, e);
            reportError(120105113, CLog.getExceptionStr(e));
        }
    }

    /**
     * resizeMode 1 uses computeSize in expansion and otherwise a full-screen-aware recomputation.
     * Type 2 calls computeSize with true and any other value with false. The first two array
     * entries become width and height.
     */
    private void updateResolution() {
        int[] size;
        if (resizeMode == 1) {
            if (expansionScreen) {
                size = EncodeSizeUtils.computeSize(false, videoEncodeType);
            } else size = EncodeSizeUtils.computeRecalculatedSize(fullScreenMode, false, videoEncodeType);
        } else size = EncodeSizeUtils.computeSize((resizeMode == 2), videoEncodeType);
        width = size[0];
        height = size[1];
    }

    private Surface createEncodeSurface() {
        // Any previous texture is released first, so only one texture backs the encode surface at
        // a time.
        releaseSurfaceTexture();
        surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        // The buffer matches the current encode size so that renderer output is not scaled.
        surfaceTexture.setDefaultBufferSize(width, height);
        Surface encodeMediaSurface = new Surface(surfaceTexture);
        CLog.i(TAG, "++++++++++++++++++++++++++++++++" + encodeMediaSurface.isValid());
        return encodeMediaSurface;
    }

    private void releaseSurfaceTexture() {
        try {
            if (surfaceTexture != null) {
                surfaceTexture.detachFromGLContext();
                surfaceTexture.release();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    private final MirrorRenderer.RenderCallback renderCallback = new MirrorRenderer.RenderCallback() {
        @Override
        public void onStart(final Surface surface) {
            CLog.i(TAG, "FrameDrawTask onStart");
            createVirtualDisplay(surface);
            // Posted to the main looper so the second view is attached after the display exists.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applySecondMirrorView();
                }
            });
        }

        @Override
        public void onExit() {
            CLog.i(TAG, "=== encoder exit === isRunning = false");
            // Called when the renderer's encode loop ends; ProjectionCallback and the rotation
            // setter then treat capture as stopped.
            running = false;
        }
    };

    protected synchronized void applySecondMirrorView() {
        try {
            if (secondMirrorView != null && mirrorRenderer != null) mirrorRenderer.setSecondMirrorView(secondMirrorView);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public boolean stopCapture() {
        try {
            creating.set(false);
            CLog.w(TAG, "stopCapture");
            // In external mode only the external encoder is released; the display and audio state
            // are left as they are.
            if (externalVideo) {
                if (externalVideoThread != null) {
                    externalVideoThread.release();
                }
                return true;
            }
            captureStopped = true;
            running = false;
            // Listeners hear onStop before anything is released; 1 means an expansion-screen
            // capture.
            if (callbackListener != null) callbackListener.onStop((expansionScreen) ? 1 : 0);
            // The display is released before the encoder and renderer so nothing is still drawing
            // into their surfaces when they are torn down.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            stopEncoder(null);
            encodeTask = null;
            stopRenderer(null);
            releaseAudioEncoder();
            stopProjection();
            releaseSurfaceTexture();
            displayListener.quit(true);
            displayManager.unregisterDisplayListener(displayListener);
            if (displayListener != null) displayListener.releaseMirror();
            secondMirrorView = null;
            // The hide and watermark bitmaps given to this controller are recycled here, so
            // callers must not use them after a stop.
            if (landscapeMirrorBitmap != null) {
                landscapeMirrorBitmap.recycle();
                landscapeMirrorBitmap = null;
            }
            if (portraitMirrorBitmap != null) {
                portraitMirrorBitmap.recycle();
                portraitMirrorBitmap = null;
            }
            if (watermarkBitmap != null) {
                watermarkBitmap.recycle();
                watermarkBitmap = null;
            }
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        return false;
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public int getFps() {
        // With a renderer its current rate is returned; otherwise the stored or encoder-accepted
        // rate.
        if (mirrorRenderer != null) {
            return mirrorRenderer.getFrameRate();
        }
        return frameRate;
    }

    @Override
    public String getMirrorMode() {
        return mirrorMode;
    }

    @Override
    public String getResolution() {
        // Formatted as width*height, for example 1920*1080; the same text is reported as
        // INFO_RESOLUTION.
        return width + "*" + height;
    }


    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Sends the code both as the onInfo code and inside JSON with errCode and errMsg keys. Without
     * a listener the error is dropped.
     */
    private void reportError(int code, String msg) {
        if (callbackListener != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("errCode", code);
                result.put("errMsg", msg);
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            callbackListener.onInfo(code, result.toString());
        }
    }

    private void reportResolution() {
        if (callbackListener != null) {
            callbackListener.onInfo(INFO_RESOLUTION, getResolution());
        }
    }

    /**
     * Only in encode mode 2. Example: 9,437,184 is above 1,500,000, so it is capped and the old
     * value is restored after 4 s. A second reset within that time sees 1,500,000 and leaves the
     * pending restore in place.
     */
    private void limitBitrate() {
        if (EncodeSizeUtils.getEncodeMode() == 2) {
            if (this.bitrate > MAX_BITRATE_LIMIT) {
                int savedBitrate = this.bitrate;
                this.bitrate = MAX_BITRATE_LIMIT;
                if (handler != null) {
                    handler.removeMessages(MSG_SET_BITRATE);
                    handler.sendMessageDelayed(Message.obtain(null, MSG_SET_BITRATE, savedBitrate, 0), RESET_BITRATE_DELAY_MS);
                }
            }
        }
    }

    @Override
    public void setMirrorType(int type) {
        EncodeSizeUtils.setEncodeMode(type);
    }

    /**
     * Searches only the fields declared by the target's own class, not its superclasses, and sets
     * the first one named mContext to null. Any reflection failure is logged and ignored.
     */
    public void clearContextField(Object target) {
        try {
            Field contextField = null;
            Field[] fields = target.getClass().getDeclaredFields();
            for (Field field : fields) {
                CLog.i(TAG, "name==" + field.getName());
                if (field.getName().equals("mContext")) {
                    contextField = field;
                    break;
                }
            }
            if (contextField != null) {
                CLog.i(TAG, "set contextField to null");
                contextField.setAccessible(true);
                contextField.set(target, null);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }
}
