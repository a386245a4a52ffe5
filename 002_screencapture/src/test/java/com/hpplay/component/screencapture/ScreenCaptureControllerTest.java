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
@Config(shadows = {AndroidStandIns.ShadowSurfaceCodec.class, AndroidStandIns.ShadowSwapEGL14.class})
public class ScreenCaptureControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    static Object RECORDER_EVENTS;
    private final AndroidStandIns.Recorder recorder = new AndroidStandIns.Recorder();
    private ScreenCaptureController controller;

    @Before
    public void setUp() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        controller = new ScreenCaptureController();
        RECORDER_EVENTS = recorder.events;
    }

    @After
    public void tearDown() {
        controller.stopCapture();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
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

    /** The virtual display drew a new picture into the renderer's surface. */
    private void displayDrew() {
        Surface surface = controller.getVirtualDisplay().getSurface();
        SurfaceTexture texture = shadowOf(surface).getSurfaceTexture();
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Test
    public void screenCaptureDeliversConfigFramesResolutionAndStop() {
        controller.init(context, new ParamsMap());
        controller.setFrameCallbackListener(recorder);
        controller.setBitRate(4_000_000);
        controller.setFrameRate(30);
        controller.setVideoEncodeType("video/avc");
        assertTrue(controller.startCapture(null));

        waitFor("onStart", () -> recorder.events.contains("onStart 0"));
        String size = controller.getResolution();
        waitFor("config", () -> recorder.events.stream().anyMatch(e -> e.startsWith("video 7 " + size) && e.endsWith("config")));
        waitFor("first frame", () -> recorder.count("video 5 " + size + " 8") >= 1);
        long frames = recorder.count("video 5");
        displayDrew();
        waitFor("frame after the display drew", () -> recorder.count("video 5") > frames);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(recorder.events.contains("onInfo 10 " + size));
        assertTrue(controller.isRunning());

        assertTrue(controller.stopCapture());
        assertFalse(controller.isRunning());
        assertEquals("onStop 0", recorder.events.get(recorder.events.size() - 1));
    }
}
