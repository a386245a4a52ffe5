/*
 * A single JUnit test that drives ScreenCaptureController through IScreenCapture on Robolectric's
 * application. It prints what the capture reports through one listener, and main runs it outside a
 * test harness, exiting 0 or 1. Capture starts with a null intent. Audio is then fed in 50-ms PCM
 * buffers while the main looper advances by the same step, and a screenshot is requested before
 * stopCapture.
 */
package com.hpplay.example;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.os.Looper;

import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCapture;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.screencapture.ScreenCaptureController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part of a screen capture, on Robolectric's Android: init, a listener, start on the
 * null-intent (DisplayManager) path with raw I420 output, push one second of PCM for AAC, stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScreenCaptureExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ScreenCaptureExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        IScreenCapture capture = new ScreenCaptureController();
        capture.init(RuntimeEnvironment.getApplication(), new ParamsMap());
        capture.setFrameCallbackListener(new IScreenCaptureCallbackListener() {
            // Per-listener counters that limit printing to the first three video frames and first
            // three audio packets.
            int frames, aac;

            @Override public void onStart(int source) {
                System.out.println("onStart " + source);
            }

            @Override public void onStop(int source) {
                System.out.println("onStop " + source);
            }

            @Override public void onInfo(int code, String info) {
                System.out.println("onInfo " + code + " " + info);
            }

            @Override public void onVideoDataCallback(ByteBuffer data, int width, int height, int nalType, long pts) {
                if (frames++ < 3) System.out.println("video " + width + "x" + height + " type " + nalType + " " + data.remaining() + " bytes");
            }

            @Override public void onAudioDataCallback(byte[] data, int offset, int length, int type) {
                // Prints the first two bytes of each printed packet in hex, so a packet shorter
                // than two bytes would throw here.
                if (aac++ < 3) System.out.printf("audio type %d, %d bytes, header %02x %02x%n", type, length, data[offset], data[offset + 1]);
            }

            @Override public void onScreenshot(int requestId, Bitmap bitmap) {
                System.out.println("screenshot " + requestId + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        });
        capture.setVideoEncodeType("yuv_i420");
        capture.setAudioSwitch(1, 1, false, true);
        System.out.println("startCapture " + capture.startCapture(null));
        for (int i = 0; i < 20; i++) {
            // 48000 Hz × 2 channels × 2 bytes per sample is 192000 bytes a second, so 9600 bytes
            // is 50 ms of silence. That matches the 50-ms looper step, and 20 rounds make one
            // second.
            capture.updatePCMData(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_STEREO, 48000, new byte[9600], 0, 9600);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Request id 1 is the value onScreenshot reports back. The 200 ms sleep that follows does
        // not idle the looper.
        capture.screenShot("0.5", 1);
        Thread.sleep(200);
        System.out.println("resolution " + capture.getResolution() + ", running " + capture.isRunning());
        capture.stopCapture();
        // Idling after stopCapture runs whatever the stop posted to the main looper before the
        // test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
