/*
 * Robolectric tests that drive ScreenCaptureController through start, stop, restart and runtime
 * controls, and check what reaches an AndroidStandIns.Recorder. Capture runs on background
 * threads, so tests poll with waitFor, which idles the main looper between checks. displayDrew
 * fires the SurfaceTexture frame event, as if the virtual display had drawn a picture. Encoded
 * frames appear only because the shadows route each eglSwapBuffers into the codec's input surface.
 * setUp registers a video/avc encoder that copies its input to its output, and tearDown stops the
 * capture after every test.
 */
package com.hpplay.component.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.hpplay.component.common.ParamsMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidStandIns.ShadowSurfaceCodec.class, AndroidStandIns.ShadowSwapEGL14.class,
        AndroidStandIns.ShadowPolicyAudioManager.class, AndroidStandIns.ShadowPlaneImage.class,
        AndroidStandIns.ShadowDrawGLES20.class, AndroidStandIns.ShadowUploadGLUtils.class})
public class ScreenCaptureControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // Static, so that the static waitFor can include the current test's events in its timeout
    // message; setUp points it at this test's recorder.
    static Object RECORDER_EVENTS;
    private final AndroidStandIns.Recorder recorder = new AndroidStandIns.Recorder();
    private ScreenCaptureController controller;

    @Before
    public void setUp() {
        // The codec copies each input buffer to its output unchanged, so the 8-byte picture from
        // the input surface comes out as an 8-byte frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        controller = new ScreenCaptureController();
        RECORDER_EVENTS = recorder.events;
    }

    @After
    public void tearDown() {
        // Called even when a test has already stopped; idling afterwards runs whatever the stop
        // posted to the main thread.
        controller.stopCapture();
        idle();
    }

    static void idle() {
        // Runs the tasks already queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Checks every 10 ms for at most 5 s. Each pass idles the main looper so callbacks posted
        // there can run, while the sleep gives background threads time.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " " + RECORDER_EVENTS, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The virtual display drew a new picture into the renderer's surface, after the renderers' frame interval. */
    private void displayDrew() throws InterruptedException {
        // Waits first so the renderer's frame interval has passed since its last picture.
        Thread.sleep(50);
        Surface surface = controller.getVirtualDisplay().getSurface();
        SurfaceTexture texture = shadowOf(surface).getSurfaceTexture();
        // postEventFromNative is the hook that signals a new frame. Calling it with a weak
        // reference to the display's SurfaceTexture runs its frame-available listener.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Test
    public void screenCaptureDeliversConfigFramesResolutionAndStop() throws Exception {
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        controller.setBitRate(4_000_000);
        controller.setFrameRate(30);
        controller.setVideoEncodeType("video/avc");
        assertTrue(controller.startCapture(null));

        // Source 0 is the screen-capture start reported by this controller.
        waitFor("onStart", () -> recorder.events.contains("onStart 0"));
        String size = controller.getResolution();
        // The config frame has NAL type 7 and pts 0, at the size the controller reports.
        waitFor("config", () -> recorder.events.stream().anyMatch(e -> e.startsWith("video 7 " + size) && e.endsWith("config")));
        // A type-5 frame of 8 bytes, the size of the picture that the input surface queues.
        waitFor("first frame", () -> recorder.count("video 5 " + size + " 8") >= 1);
        long frames = recorder.count("video 5");
        displayDrew();
        // The frame count must grow past the value read before the display drew.
        waitFor("frame after the display drew", () -> recorder.count("video 5") > frames);
        // Advancing the main looper's clock by a second runs delayed tasks, after which the
        // resolution report (code 10) must be present.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(recorder.events.contains("onInfo 10 " + size));
        assertTrue(controller.isRunning());

        assertTrue(controller.stopCapture());
        assertFalse(controller.isRunning());
        // onStop must be the last event: nothing is reported after stopCapture returns.
        assertEquals("onStop 0", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void recordedAudioWithFocusComesBackWhenTheCaptureStartsAgain() throws Exception {
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        controller.resize(); // the screen turned before the capture started
        controller.setAudioSwitch(2, 0, true, true); // recorded PCM, taking the audio focus
        // The audio focus is requested at the time of the switch, before any capture starts.
        assertTrue(shadowOf((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest() != null);
        assertTrue(controller.startCapture(null));
        waitFor("onStart", () -> recorder.events.contains("onStart 0"));
        waitFor("recorded PCM", () -> recorder.count("audio 0") >= 1);
        controller.stopCapture();
        Thread.sleep(200); // the recorder has stopped
        // Counted after the recorder stopped; after the restart it must grow, so the
        // recorded-audio setting survives stopCapture.
        long recorded = recorder.count("audio 0");
        assertTrue(controller.startCapture(null));
        waitFor("onStart again", () -> recorder.count("onStart 0") == 2);
        waitFor("PCM after the restart", () -> recorder.count("audio 0") > recorded);
    }

    @Test
    public void aRendererEndedByAnUnknownRenderModeReleasesItsEgl() {
        int released = AndroidStandIns.ShadowSwapEGL14.destroyedContexts.get();
        controller.setRenderMode(2); // neither when-dirty (0) nor continuous (1): the render loop ends after its first frame
        startScreenCapture();
        waitFor("the renderer ended", () -> !controller.isRunning());
        // Compared with the count taken before the test, since the counter is never reset.
        assertTrue("EGL released", AndroidStandIns.ShadowSwapEGL14.destroyedContexts.get() > released);
    }

    private void startScreenCapture() {
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        assertTrue(controller.startCapture(null));
        // Returns once the first type-5 frame has arrived.
        waitFor("a frame", () -> recorder.count("video 5") >= 1);
    }

    @Test
    public void projectionCaptureWithPlaybackAudioRestartsWhenTheSystemStopsIt() throws Exception {
        java.util.List<String> calls = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Object[] systemCallback = new Object[1];
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        // Mode 3 captures playback audio; ShadowPolicyAudioManager accepts its policy.
        controller.setAudioSwitch(3, 0, false, false);
        assertTrue(controller.startCapture(AndroidStandIns.projectionIntent(calls, systemCallback)));
        waitFor("a frame", () -> recorder.count("video 5") >= 1);
        waitFor("playback PCM", () -> recorder.count("audio 0") >= 1);
        // Exactly one config frame, from the single codec created so far.
        assertEquals(1, recorder.count("video 7"));
        ((android.media.projection.IMediaProjectionCallback) systemCallback[0]).onStop();
        // A second config frame shows that a new codec was started after the system stop.
        waitFor("a new codec after the restart", () -> recorder.count("video 7") == 2);
        // The restart is internal, so no second onStart is reported.
        assertEquals(1, recorder.count("onStart"));
        // The token's stop is called only by stopCapture, not by the system stop.
        assertFalse(calls.contains("stop"));
        controller.stopCapture();
        assertTrue(calls.contains("stop"));
    }

    @Test
    public void expansionScreenShowsTheAppViewOnTheVirtualDisplay() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.TextView appView = new android.widget.TextView(activity);
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        controller.setResolution(640, 360, false); // the receiver's screen
        controller.setExpansionScreenInfo(activity, appView);
        assertTrue(controller.startCapture(null));
        // Source 1 is reported when expansion-screen info is set.
        waitFor("onStart 1", () -> recorder.events.contains("onStart 1"));
        int id = controller.getVirtualDisplay().getDisplay().getDisplayId();
        org.robolectric.shadows.ShadowDisplayManager.changeDisplay(id, "+land"); // the new display's first change
        idle();
        // The newest dialog must be the ExpansionMirrorScreen presentation on the virtual display.
        android.app.Dialog screen = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(screen instanceof com.hpplay.component.screencapture.display.ExpansionMirrorScreen);
        assertTrue(screen.isShowing());
        assertEquals(id, ((android.app.Presentation) screen).getDisplay().getDisplayId());
        // The app view's root is the dialog's decor view, so the view is attached there.
        assertEquals(screen.getWindow().getDecorView(), appView.getRootView());

        // the system removes that display and adds another: the app view moves to a screen there
        org.robolectric.shadows.ShadowDisplayManager.removeDisplay(id);
        // addDisplay returns the new display's id, which the second screen must use.
        int next = org.robolectric.shadows.ShadowDisplayManager.addDisplay("");
        org.robolectric.shadows.ShadowDisplayManager.changeDisplay(next, "+land");
        idle();
        screen = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing());
        assertEquals(next, ((android.app.Presentation) screen).getDisplay().getDisplayId());
        assertEquals(screen.getWindow().getDecorView(), appView.getRootView());

        // Switching off reports onStop 1, dismisses the screen, detaches the app view and then
        // restarts the mirror, which shows as a new config frame.
        controller.switchExpansionScreen(false);
        assertTrue(recorder.events.contains("onStop 1"));
        assertFalse(screen.isShowing());
        assertEquals(null, appView.getParent());
        long configs = recorder.count("video 7");
        waitFor("the mirror restarted", () -> recorder.count("video 7") > configs);
        controller.setResolution(0, 0, false);
    }

    @Test
    public void secondMirrorViewDrawsEachCapturedFrame() throws Exception {
        startScreenCapture();
        com.hpplay.component.screencapture.view.SecondMirrorView mirrorView = new com.hpplay.component.screencapture.view.SecondMirrorView(context);
        controller.setSecondMirrorView(mirrorView);
        idle();
        // The render view must be the mirror view's first child.
        android.view.SurfaceView renderView = (android.view.SurfaceView) mirrorView.getRenderView();
        assertEquals(renderView, mirrorView.getChildAt(0));
        java.util.concurrent.atomic.AtomicInteger shown = new java.util.concurrent.atomic.AtomicInteger();
        // Always valid, so ShadowSwapEGL14 posts to it, and each post is counted as one shown
        // picture.
        Surface screen = new Surface() {
            @Override public boolean isValid() {
                return true;
            }

            @Override public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) {
                return new android.graphics.Canvas();
            }

            @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) {
                shown.incrementAndGet();
            }
        };
        // the system gives the view its surface
        android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(Surface.class.getClassLoader(),
                new Class<?>[]{android.view.SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? screen : null);
        for (android.view.SurfaceHolder.Callback callback : shadowOf(renderView).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        // Each of three display draws must show at least one more picture.
        for (int i = 0; i < 3; i++) {
            int before = shown.get();
            displayDrew();
            waitFor("the view shows the frame", () -> shown.get() > before);
        }

        // shown again, then hidden as the system hands the new view its surface: its render thread still ends
        controller.setSecondMirrorView(mirrorView);
        idle();
        android.view.SurfaceView nextView = (android.view.SurfaceView) mirrorView.getRenderView();
        // Baseline for the destroy counter before the second view's surface arrives.
        int released = AndroidStandIns.ShadowSwapEGL14.destroyedContexts.get();
        for (android.view.SurfaceHolder.Callback callback : shadowOf(nextView).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        mirrorView.hide();
        // Hiding must end that render thread, which shows as one more destroyed EGL context.
        waitFor("the hidden view's EGL released", () -> AndroidStandIns.ShadowSwapEGL14.destroyedContexts.get() > released);
    }

    @Test
    public void pushedPcmComesOutAsAacAt44100AndRecordedPcmAsIs() throws Exception {
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        // Mode 1 sends pushed PCM out as AAC (type 1).
        controller.setAudioSwitch(1, 1, false, true);
        for (int block = 0; block < 10; block++) {
            byte[] pcm = new byte[9600]; // 10 ms of silence, then 10 ms of 48 kHz stereo 16-bit, a 1 kHz tone
            for (int i = 0; i < 1200; i++) {
                // An amplitude of 8000; the sample index block*1200 + i keeps the phase continuous
                // across blocks.
                short v = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (block * 1200 + i) / 48000.0));
                // Low byte first, then high byte, written to both the left and the right sample of
                // each 4-byte frame.
                pcm[4800 + 4 * i] = pcm[4800 + 4 * i + 2] = (byte) v;
                pcm[4800 + 4 * i + 1] = pcm[4800 + 4 * i + 3] = (byte) (v >> 8);
            }
            // Offset 4800 and length 4800 pass only the tone half of each 9600-byte block.
            controller.updatePCMData(android.media.AudioFormat.ENCODING_PCM_16BIT, android.media.AudioFormat.CHANNEL_IN_STEREO, 48000, pcm, 4800, 4800);
        }
        waitFor("AAC frames", () -> recorder.count("audio 1") >= 2);
        byte[] adts = recorder.audio.get(0);
        assertTrue("the tone from the offset, not the silence before it", adts.length > 100);
        assertEquals(0xFF, adts[0] & 0xFF);
        assertEquals(0xF0, adts[1] & 0xF6);
        assertEquals("44100 Hz sampling index", 4, (adts[2] >> 2) & 0xF);
        // The header's frame-length field must equal the delivered length, so each callback
        // carries one whole frame including its header.
        assertEquals("frame length field", adts.length, ((adts[3] & 3) << 11) | ((adts[4] & 0xFF) << 3) | ((adts[5] & 0xFF) >> 5));

        controller.setAudioSwitch(2, 0, false, true);
        waitFor("recorded PCM", () -> recorder.count("audio 0") >= 1);
        // Switching from mode 2 to mode 4 must still produce recorded PCM (type 0).
        controller.setAudioSwitch(4, 0, false, true);
        Thread.sleep(200); // the mode-2 recorder has stopped
        long recorded = recorder.count("audio 0");
        waitFor("PCM from the mode-4 source", () -> recorder.count("audio 0") > recorded);
    }

    @Test
    public void externalVideoPassesFramesThrough() {
        ParamsMap params = new ParamsMap();
        params.put("is_external_video", true);
        controller.init(context, params);
        controller.setFrameCallbackListener(recorder);
        assertTrue(controller.startCapture(null));
        // Source 2 is reported when is_external_video was set in init.
        waitFor("onStart 2", () -> recorder.events.contains("onStart 2"));
        byte[] frame = {0, 0, 0, 1, 0x41, 9, 9, 9, 9, 77, 77};
        // Only the first 9 of the 11 bytes are passed; the frame must arrive unchanged as 9 bytes
        // of type 1 at size 0*0.
        controller.updateVideoData(frame, 9, 0);
        waitFor("the frame", () -> recorder.events.contains("video 1 0*0 9"));
        controller.stopCapture();
        waitFor("onStop 2", () -> recorder.events.contains("onStop 2"));
    }

    @Test
    public void rotationResizesAndControlsReachTheRunningCapture() {
        startScreenCapture();
        controller.setBitRate(3_000_000);
        controller.setFrameRate(24);
        // The getters return the new values at once, while the capture runs.
        assertEquals(3_000_000, controller.getBitrate());
        assertEquals(24, controller.getFps());
        String portrait = controller.getResolution();

        android.hardware.SensorManager sensors = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ScreenRotationMonitor monitor = new ScreenRotationMonitor();
        monitor.initRotationSensor(context);
        monitor.startMonitor(controller);
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration, the display rotation and then an accelerometer event with gravity on
        // x together make the monitor see a turned screen.
        shadowOf(((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        android.hardware.SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // The new size differs from the portrait size read before the turn.
        waitFor("the new size", () -> !controller.getResolution().equals(portrait));
        String landscape = controller.getResolution();
        waitFor("frames at the new size", () -> recorder.count("video 5 " + landscape) >= 1);
        assertEquals("a reset is no new start", 1, recorder.count("onStart"));
        monitor.stopMonitor();

        monitor.startMonitor(controller); // watching again, e.g. when the app comes back
        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(((android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        shadowOf(sensors).sendSensorEventToListeners(event);
        waitFor("the portrait size again", () -> controller.getResolution().equals(portrait));
        monitor.stopMonitor();
    }

    @Test
    public void rawI420FramesScreenshotPauseHideAndWatermark() throws Exception {
        int[] size = startRaw("yuv_i420");
        int w = size[0], h = size[1];
        // Raw frames are type 255; I420 holds w*h*3/2 bytes, e.g. 84,480 for 176*320.
        waitFor("I420 frame", () -> recorder.count("video 255 " + w + "*" + h + " " + (w * h * 3 / 2)) >= 1);
        // A scale of "0.5" with request id 7 must give a bitmap of half the width and half the
        // height.
        controller.screenShot("0.5", 7);
        waitFor("screenshot", () -> recorder.screenshot != null);
        assertEquals(w / 2, recorder.screenshot.getWidth());
        assertEquals(h / 2, recorder.screenshot.getHeight());

        controller.pauseEncoder(false);
        // Gives the pause time to take effect before the frame count is read.
        Thread.sleep(100);
        long frames = recorder.count("video 255");
        displayDrew();
        Thread.sleep(200);
        assertEquals("no frames while paused", frames, recorder.count("video 255"));
        controller.resumeEncoder();
        displayDrew();
        waitFor("frames after resume", () -> recorder.count("video 255") > frames);

        android.graphics.Bitmap landscape = android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Bitmap portrait = android.graphics.Bitmap.createBitmap(18, 32, android.graphics.Bitmap.Config.ARGB_8888);
        // The picture is taller than wide, so only the portrait bitmap may be drawn.
        controller.hideMirrorScreen(landscape, portrait);
        displayDrew();
        waitFor("the portrait bitmap drawn for the tall picture", () -> AndroidStandIns.ShadowDrawGLES20.drawn.contains(portrait));
        assertFalse(AndroidStandIns.ShadowDrawGLES20.drawn.contains(landscape));
        long hidden = recorder.count("video 255");
        displayDrew();
        // The hidden-screen bitmap is drawn in place of the screen, yet frames keep coming.
        waitFor("frames go on while hidden", () -> recorder.count("video 255") > hidden);
        controller.showMirrorScreen();

        android.graphics.Bitmap mark = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        // Draws the 8*8 bitmap in an 8*8 rectangle, with 2, 2 and 0 passed as the remaining
        // settings.
        controller.setWatermarkInfo(mark, new android.graphics.Rect(0, 0, 8, 8), 2, 2, 0);
        controller.watermarkVisible();
        displayDrew();
        waitFor("the watermark drawn", () -> AndroidStandIns.ShadowDrawGLES20.drawn.contains(mark));
        controller.watermarkInvisible();
        Thread.sleep(100);
        // Cleared after invisibility has taken effect, so only later draws are checked.
        AndroidStandIns.ShadowDrawGLES20.drawn.clear();
        displayDrew();
        Thread.sleep(200);
        // showMirrorScreen and watermarkInvisible must have stopped both bitmaps from being drawn.
        assertTrue("neither watermark nor hidden bitmap", AndroidStandIns.ShadowDrawGLES20.drawn.isEmpty());
    }

    @Test
    public void rgbFramesArriveWithoutRowPadding() {
        int[] size = startRaw("RGB");
        // Exactly width*height*4 bytes, so the 16-byte row padding from ShadowPlaneImage must have
        // been removed.
        waitFor("RGBA frame", () -> recorder.count("video 255 " + size[0] + "*" + size[1] + " " + (size[0] * size[1] * 4)) >= 1);
    }

    @Test
    public void anEncoderWritingItsStreamToAFileStillDeliversItsConfig() throws Exception {
        com.hpplay.component.screencapture.encode.VideoEncoder encoder = new com.hpplay.component.screencapture.encode.VideoEncoder();
        java.io.File file = java.io.File.createTempFile("mirror", ".h264");
        file.deleteOnExit();
        encoder.setOutputStream(new java.io.FileOutputStream(file));
        android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat("video/avc", 176, 320);
        format.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 1, 2}));
        format.setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, 3}));
        java.nio.ByteBuffer config = encoder.getAvcConfigBuffer(format);
        // The 7-byte and 6-byte parameter sets are joined into 13 bytes.
        assertEquals("SPS and PPS", 13, config == null ? -1 : config.remaining());
        encoder.release();
        // After release the file holds exactly those 13 bytes.
        assertEquals(13, file.length());
    }

    private int[] startRaw(String type) {
        // The encode type is set before init.
        controller.setVideoEncodeType(type);
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        assertTrue(controller.startCapture(null));
        waitFor("onStart", () -> recorder.events.contains("onStart 0"));
        // getResolution has the form "width*height".
        String[] wh = controller.getResolution().split("\\*");
        return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    @Test
    public void bitrateCapOfModeTwoRestoresOnlyTheLatestValue() {
        controller.init(context, new ParamsMap());
        controller.setMirrorType(2);
        try {
            controller.setBitRate(9_000_000);
            controller.resetEncoder();
            // Resetting in mode 2 caps the bit rate at 1,500,000 for now.
            assertEquals(1_500_000, controller.getBitrate());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            controller.setBitRate(5_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            controller.resetEncoder();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
            // 2.5 s after the second reset and 3.5 s after the first, the rate is still capped, so
            // the restore from the first reset was cancelled.
            assertEquals("first restore cancelled", 1_500_000, controller.getBitrate());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            // After 2 more seconds the latest value, 5,000,000, is back, not 9,000,000.
            assertEquals(5_000_000, controller.getBitrate());
        } finally {
            // Puts mode 0 back even if an assertion failed.
            controller.setMirrorType(0);
        }
    }
}
