/*
 * Runs as its own thread that passes already-encoded video frames from outside to a capture
 * callback. Producers call enqueueFrame, which copies each frame into a bounded queue; run blocks
 * on that queue, takes a NAL type from each frame and hands the callback a fresh heap buffer.
 * release clears the running flag and interrupts the blocked take, which ends the loop, clears the
 * queue and fires onStop. Set the listener before starting the thread, since onStart fires only
 * once, at the top of run.
 */
package com.hpplay.component.screencapture.encode;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频外部数据编码器
 */
public class ExternalVideoEncoder extends Thread {
    private static final String LOG_TAG = "ExternalVideoDataEncoder";
    private static final int FRAME_LIMIT = 10;
    /**
     * Holds at most 20 frames (FRAME_LIMIT * 2).
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(FRAME_LIMIT * 2);
    private AtomicBoolean running = new AtomicBoolean();
    private IScreenCaptureCallbackListener callbackListener;
    private byte nalType;

    public void setCallbackListener(IScreenCaptureCallbackListener listener) {
        CLog.i(LOG_TAG, "setCallbackListener ");
        this.callbackListener = listener;
    }

    public void enqueueFrame(byte[] data, int offset, int length) {
        try {
            byte[] dataCopy = new byte[length];
            System.arraycopy(data, offset, dataCopy, 0, length);
            // offer does not block: when 20 frames are already waiting, this frame is dropped and
            // no error is logged.
            frameQueue.offer(dataCopy);
        } catch (Exception e) {
            CLog.w(LOG_TAG, e);
        }
    }

    @Override
    public void run() {
        super.run();
        setName(LOG_TAG);
        running.set(true);
        CLog.i(LOG_TAG, "start running ");
        if (callbackListener != null) {
            callbackListener.onStart(2);
        }
        try {
            while (running.get()) {
                byte[] data = frameQueue.take();
                if (data != null) {
                    // Keeps the low four bits of the byte at index 4, so 0x65 becomes 5; a frame
                    // shorter than five bytes throws and ends the loop through the outer catch.
                    nalType = data[4];
                    nalType = (byte) (nalType & 0x0F);
                    ByteBuffer buffer = ByteBuffer.allocate(data.length).put(data, 0, data.length);
                    buffer.rewind();
                    if (callbackListener != null) {
                        callbackListener.onVideoDataCallback(buffer, 0, 0, nalType, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            CLog.w(LOG_TAG, "ExternalVideoDataEncoder exit ...");
        }
        frameQueue.clear();
        if (callbackListener != null) {
            callbackListener.onStop(2);
        }
    }

    public void release() {
        CLog.i(LOG_TAG, "start release ");
        running.set(false);
        interrupt();
        frameQueue.clear();
    }
}
