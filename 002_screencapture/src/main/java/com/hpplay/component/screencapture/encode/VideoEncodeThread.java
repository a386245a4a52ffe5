/*
 * Runs a dedicated thread that polls a VideoEncoder for output buffers and forwards encoded data
 * and codec configuration to a screen-capture listener. encodeLoop keeps dequeuing until
 * setListener clears running. It then posts MSG_ERROR through the handler, unless pause() set
 * stopped, and drops its references. An exception escaping the loop takes the same stop-message
 * path from run. Pausing the mirror only suppresses delivery: frames are still dequeued and
 * released.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenCaptureController;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncodeThread extends Thread implements EncodeController {
    private static final String TAG = "VideoEncoder";
    // Stop Interface Indicator
    private boolean running = true;
    private VideoEncoder encoder;
    private boolean paused;
    private Handler handler;
    private IScreenCaptureCallbackListener listener;
    private boolean stopped;

    public VideoEncodeThread(IScreenCaptureCallbackListener listener, VideoEncoder encoder, Handler handler) {
        setName(TAG);
        this.handler = handler;
        CLog.i(TAG, "+++++++++++VideoEncoder++++++++++++++");
        this.encoder = encoder;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            CLog.i(TAG, "start " + " run");
            encodeLoop();
        } catch (Exception e) {
            sendStopMessage();
            CLog.w(TAG, e);
        }
    }

    public void encodeLoop() {
        long lastFpsTime = System.currentTimeMillis();
        // FPS
        int frameCount = 0;
        while (running) {
            // Negative codes other than the two handled below, such as INFO_TRY_AGAIN_LATER, match
            // no branch, and the loop simply polls again.
            int index = encoder.dequeueOutputBuffer();
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                CLog.i(TAG, "------------> INFO_OUTPUT_FORMAT_CHANGED");
                // The new output format supplies the codec configuration, which goes to the
                // listener with presentation time 0.
                MediaFormat mediaFormat = encoder.codec.getOutputFormat();
                if (listener != null) {
                    listener.onVideoDataCallback(encoder.getAvcConfigBuffer(mediaFormat), encoder.width, encoder.height,
                            encoder.getNalType(), 0);
                }
                continue;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Lets the encoder re-read its output buffer array after the codec reports that it
                // changed.
                encoder.refreshOutputBuffers();
                continue;
            } else if (index >= 0) {
                ByteBuffer byteBuffer = encoder.getOutputBuffer(index);
                int state = encoder.handleOutputBuffer(byteBuffer, index, encoder.bufferInfo);
                // SKIP and ERROR skip to the next dequeue without counting or forwarding. SUCCESS
                // replaces the data with the encoder's config buffer.
                if (state == VideoEncoder.RESULT_SKIP || state == VideoEncoder.RESULT_ERROR) {
                    continue;
                } else if (state == VideoEncoder.RESULT_SUCCESS) {
                    byteBuffer = encoder.getConfigBuffer();
                }
                frameCount += 1;
                // log the frame rate every 3 seconds
                if ((System.currentTimeMillis() - lastFpsTime) > 3000L) {
                    // Integer division over the 3-second window, so 95 frames logs 31.
                    CLog.i(TAG, "fps ======> " + frameCount / 3);
                    lastFpsTime = System.currentTimeMillis();
                    frameCount = 0;
                    if (paused) {
                        CLog.d(TAG, "... mirror pause ...");
                    }
                }
                // Paused frames are dropped here but still released below, so the codec gets its
                // output buffers back.
                if (!paused && listener != null) {
                    listener.onVideoDataCallback(byteBuffer, encoder.width, encoder.height, encoder.getNalType(), encoder.bufferInfo.presentationTimeUs);
                }
                encoder.releaseOutputBuffer(byteBuffer, index);
            }
        }
        // Reached after a normal stop. It reports the stop to the controller, then drops
        // references so no further data reaches the listener.
        sendStopMessage();
        encoder = null;
        listener = null;
        CLog.d(TAG, " record over ---> ");
    }


    /**
     * Posts MSG_ERROR and releases the encoder only when a handler exists and pause() has not set
     * stopped. Exceptions are logged, not rethrown.
     */
    private void sendStopMessage() {
        try {
            if (handler != null && !stopped) {
                CLog.i(TAG, "  ++++++++++--->stopCallback ");
                handler.sendEmptyMessage(ScreenCaptureController.MSG_ERROR);
                if (encoder != null) {
                    encoder.release();
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void pauseMirror() {
        paused = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        // Sets stopped, which stops sendStopMessage from posting or releasing; the loop keeps
        // running.
        stopped = true;
    }

    @Override
    public void stopEncode() {
        setListener(null);
    }

    @Override
    public void setListener(ReleaseListener releaseListener) {
        // Clears running so the loop ends, releases the encoder and interrupts the thread. The
        // release listener is called at once, without waiting for encodeLoop to return.
        running = false;
        if (encoder != null) {
            encoder.release();
        }
        try {
            interrupt();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        if (releaseListener != null) {
            releaseListener.onRelease();
        }
    }
}
