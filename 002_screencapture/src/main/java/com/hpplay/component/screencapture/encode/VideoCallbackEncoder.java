/*
 * Drives a MediaCodec encoder in asynchronous callback mode. Each encoded output buffer, and the
 * codec configuration on a format change, is forwarded to a screen-capture listener with the
 * encoder's width, height and NAL type. The codec calls encodeOutput through
 * onOutputBufferAvailable, while other threads stop it through setListener or stopEncode. The
 * running flag, the processing flag and the synchronized encodeOutput and releaseIfIdle decide
 * when the VideoEncoder is released and the ReleaseListener notified. Codec errors release the
 * encoder and post MSG_ERROR to the handler, unless pause() has set stopped.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenCaptureController;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class VideoCallbackEncoder extends MediaCodec.Callback implements EncodeController {
    private static final String TAG = "VideoCallbackEncoder";
    // Stop Interface Indicator
    private boolean running = true;
    private boolean paused;
    // FPS
    private int frameCount = 0;
    // CallBack
    private IScreenCaptureCallbackListener listener;
    private VideoEncoder encoder;
    // Time Records FPS
    private long lastFpsTime;
    private Handler handler;
    boolean stopped;
    private ReleaseListener releaseListener;
    /**
     * Set true while encodeOutput works on a buffer, and releaseIfIdle does nothing while it is
     * set. encodeOutput calls releaseIfIdle itself afterwards if running was cleared in the
     * meantime.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Makes onOutputFormatChanged request a sync frame at most once per instance, and only below
     * API 28.
     */
    private boolean formatSent;

    /**
     * Nothing is queued here; this class only consumes output buffers.
     */
    public void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        encodeOutput(codec, index, info);
    }

    private synchronized void encodeOutput(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
            // Once setListener has cleared running, buffers are ignored, so nothing is forwarded
            // after release has begun.
            if (!running) {
                return;
            }
            processing.set(true);
            ByteBuffer byteBuffer = codec.getOutputBuffer(index);
            int state = encoder.handleOutputBuffer(byteBuffer, index, info);
            // SKIP and ERROR results drop the buffer without counting, forwarding or releasing it
            // here. SUCCESS swaps in the encoder's config buffer before forwarding.
            if (state != VideoEncoder.RESULT_SKIP && state != VideoEncoder.RESULT_ERROR) {
                if (state == VideoEncoder.RESULT_SUCCESS) {
                    byteBuffer = encoder.getConfigBuffer();
                }
                frameCount += 1;
                if (index >= 0) {
                    // log the frame rate every 20 seconds
                    if ((System.currentTimeMillis() - lastFpsTime) > 20000L) {
                        // Integer division over the window, so 610 frames logs 30. The window is
                        // measured from the last log, so it can run a little over 20 s.
                        CLog.i(TAG, "fps ==> " + frameCount / 20);
                        lastFpsTime = System.currentTimeMillis();
                        frameCount = 0;
                        if (paused) {
                            CLog.i(TAG, ".... mirror is pause ....");
                        }
                    }

                    // running is checked again here. Paused frames are counted but not delivered,
                    // and the buffer is still released below so the codec can reuse it.
                    if (running && !paused && listener != null) {
                        listener.onVideoDataCallback(byteBuffer, encoder.width, encoder.height, encoder.getNalType(), info.presentationTimeUs);
                    }
                    encoder.releaseOutputBuffer(byteBuffer, index);
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
            // Any failure while handling output tears down through stopCallback, with result code
            // -1 and the exception text.
            stopCallback(-1, CLog.getExceptionStr(e));
        }
        processing.set(false);
        // Completes a pending stop: with processing now false, releaseIfIdle releases the encoder
        // and notifies the release listener.
        if (!running) {
            releaseIfIdle();
        }
    }

    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        stopCallback(-1, CLog.getExceptionStr(e));
    }

    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        try {
            CLog.i(TAG, "---------------  onOutputFormatChanged");
            if (listener != null) {
                // Sends the configuration built from the new format, with presentation time 0.
                listener.onVideoDataCallback(encoder.getAvcConfigBuffer(format), encoder.width, encoder.height,
                        encoder.getNalType(), 0);
            }
            // Below API 28, a sync frame is requested after the first format change only.
            if (!formatSent && Build.VERSION.SDK_INT < 28) {
                encoder.requestSyncFrame();
                formatSent = true;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Error path shared by onError and encodeOutput. When a handler exists and pause() has not set
     * stopped, it releases and nulls the encoder and posts MSG_ERROR with arg1 = resultCode and
     * obj = msg. The listener is cleared in every case, so no further frames are delivered.
     */
    private void stopCallback(int resultCode, String msg) {
        CLog.i(TAG, " stopCallback ");
        if (handler != null && !stopped) {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            handler.sendMessage(Message.obtain(null,
                    ScreenCaptureController.MSG_ERROR, resultCode, 0, msg));
        }
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void pauseMirror() {
        // Only stops delivery; the codec keeps producing, and output buffers are still counted and
        // released.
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
        // Sets stopped, which stops stopCallback from posting MSG_ERROR or releasing the encoder;
        // encoding itself continues.
        stopped = true;
    }

    @Override
    public void start() {
        // Only logs; output begins whenever the codec delivers buffers to this callback.
        CLog.i(TAG, " coder startCapture ... ");
    }

    @Override
    public void stopEncode() {
        // Stops with no release listener to notify.
        setListener(null);
    }

    public VideoCallbackEncoder(IScreenCaptureCallbackListener listener, VideoEncoder encoder, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        this.encoder = encoder;
    }

    @Override
    public void setListener(ReleaseListener releaseListener) {
        // The listener is stored before running is cleared, so a releaseIfIdle run from
        // encodeOutput can also notify it.
        this.releaseListener = releaseListener;
        running = false;
        releaseIfIdle();
    }

    private void clearReferences() {
        encoder = null;
        listener = null;
    }

    /**
     * Does nothing while processing is set. Otherwise it releases the encoder, clears the encoder
     * and listener, and calls onRelease.
     */
    private synchronized void releaseIfIdle() {
        if (!processing.get()) {
            CLog.i(TAG, " video encoder release ");
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            clearReferences();
            if (releaseListener != null) {
                releaseListener.onRelease();
            }
        }
    }
}
