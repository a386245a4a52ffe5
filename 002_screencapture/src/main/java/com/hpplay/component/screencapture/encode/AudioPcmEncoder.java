/*
 * Turns PCM pushed in by another component into AAC on its own thread and hands each AAC frame to
 * the listener, paced close to real time. pushAudioData queues frames; run takes them in order,
 * and encodePcm resamples to 44100 Hz stereo when needed and feeds the native encoder. run then
 * drains every ready AAC frame. stopEncode sets the stop flag and interrupts the thread, which
 * ends the loop and frees the native objects.
 */
package com.hpplay.component.screencapture.encode;

import android.media.AudioFormat;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioPcmEncoder extends Thread implements AudioEncoder {
    private static final String TAG = "AudioPcmEncoder";
    private int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    private int outputSampleRate = 44100;
    private AudioModule.AACEncoder aacEncoder = null;
    private AudioModule.Resampler resampler = null;
    private boolean paused = false;
    private boolean stopped = false;
    private byte[] resampleBuffer = new byte[outputSampleRate];
    private byte[] encodedBuffer = new byte[outputSampleRate];
    /**
     * Wall-clock seconds since the first AAC frame, and seconds of audio the frames so far stand
     * for; their gap sets the pacing sleep in run.
     */
    private double elapsedSeconds;
    private double expectedSeconds;
    private IScreenCaptureCallbackListener callbackListener;
    private static final int IDLE_WAIT_MS = 10;
    /**
     * Capped at 20 frames; when the consumer is paused or slow, pushAudioData drops further frames
     * instead of growing memory.
     */
    private BlockingQueue<PcmFrame> pcmQueue = new LinkedBlockingQueue<>(20);

    public AudioPcmEncoder() {
        super();
        setName(TAG);
        // Fixed at 44100 Hz, encoding 2, 2 channels, 192 kbps; this is the output format encodePcm
        // builds its resampler for.
        aacEncoder = AudioModule.getInstance().createAACEncoder(outputSampleRate, 2, 2, 192 * 1000);
    }

    @Override
    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    @Override
    public void setChannelMask(int mask) {
        channelMask = mask;
    }

    @Override
    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resumeEncode() {
        paused = false;
    }

    @Override
    public void setCaptureMode(int mode) {
    }

    @Override
    public int getCaptureMode() {
        return 0;
    }

    public void requestStop() {
        CLog.i(TAG, " set audio thread stop status");
        stopped = true;
        interrupt();
    }

    /**
     * Only logs; the native encoder and resampler are freed when run leaves its loop, so
     * stopEncode is what releases them.
     */
    @Override
    public void release() {
        CLog.i(TAG, "releaseAudioEncoder ...");
    }

    @Override
    public void stopEncode() {
        requestStop();
    }

    @Override
    public void setCallbackListener(IScreenCaptureCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void run() {
        super.run();
        CLog.i(TAG, "start external  audio encode thread");
        elapsedSeconds = 0.0;
        expectedSeconds = 0.0;
        long startTimestamp = 0;
        long sampleCount = 0;
        try {
            while (!stopped) {
                if (paused) {
                    Thread.sleep(IDLE_WAIT_MS);
                    continue;
                }
                // Blocks until a frame arrives; the interrupt from requestStop raises
                // InterruptedException here, which leaves the loop through the outer catch.
                PcmFrame pcm = pcmQueue.take();
                encodePcm(pcm.sampleRate, pcm.channelMask, pcm.encoding, pcm.data, pcm.offset, pcm.length);
                int encoded = aacEncoder.pullData(encodedBuffer);
                while (encoded > 0) {
                    if (startTimestamp == 0) {
                        startTimestamp = System.currentTimeMillis();
                    }
                    // Each AAC frame pulled is counted as 480 samples. Example: at the first frame
                    // elapsed is about 0 and expected is 480/44100 ≈ 0.0109 s, so the thread
                    // sleeps 10 ms. After 92 frames expected is 44160/44100 ≈ 1.0014 s; if 0.9 s
                    // have passed, it sleeps 101 ms.
                    sampleCount += 480;
                    elapsedSeconds = (System.currentTimeMillis() - startTimestamp) / 1000.0;
                    expectedSeconds = sampleCount / (outputSampleRate * 1.0f);
                    // pace output so encoded audio does not run ahead of real time
                    long sleepMillis = (long) ((expectedSeconds - elapsedSeconds) * 1000.0);
                    if (sleepMillis > 0) {
                        Thread.sleep(sleepMillis);
                    }
                    CLog.d(TAG, "audio: " + elapsedSeconds + ";sample: " + expectedSeconds + ";diff: " + sleepMillis);

                    if (callbackListener != null) {
                        // A fresh copy is needed because the next pull overwrites encodedBuffer;
                        // the last argument 1 marks encoded data, where AudioRecordEncoder passes
                        // 0 for raw PCM.
                        byte[] out = new byte[encoded];
                        System.arraycopy(encodedBuffer, 0, out, 0, encoded);
                        callbackListener.onAudioDataCallback(out, 0, encoded, 1);
                    }
                    encoded = aacEncoder.pullData(encodedBuffer);
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        // Runs however the loop ended, so the native objects are freed on the thread that used
        // them.
        try {
            if (aacEncoder != null) {
                aacEncoder.release();
                aacEncoder = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        try {
            if (resampler != null) {
                resampler.release();
                resampler = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void pushAudioData(int sampleRate, int channelMask, int encoding, byte[] buffer, int offset, int len) {
        try {
            PcmFrame frame = new PcmFrame();
            frame.sampleRate = sampleRate;
            frame.encoding = encoding;
            frame.channelMask = channelMask;
            // The frame keeps the caller's array rather than a copy, so the caller must not
            // overwrite it until run has taken the frame.
            frame.data = buffer;
            frame.offset = offset;
            frame.length = len;
            // offer does not block: with 20 frames already queued it returns false and this frame
            // is lost.
            pcmQueue.offer(frame);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Ignores empty input or a stopped encoder. The resampler is rebuilt only when the chunk's
     * rate, mask or encoding differs from the last seen. Those fields start at 44100 Hz stereo
     * 16-bit, so input in that format never gets a resampler and goes to the encoder as is.
     */
    public void encodePcm(int sr, int mask, int enc, byte[] buffer, int offset, int len) {
        if (buffer == null || len <= 0) {
            return;
        }
        if (stopped) {
            return;
        }
        if (sampleRate != sr
                || channelMask != mask
                || encoding != enc) {
            sampleRate = sr;
            channelMask = mask;
            encoding = enc;
            if (resampler != null) {
                resampler.release();
                resampler = null;
            }
            // A mono mask is passed as 1 channel and anything else as 2; output is always 2
            // channels of encoding 2.
            int channelCount = channelMask == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
            resampler = AudioModule.getInstance().createResampler(
                    sampleRate, outputSampleRate,
                    channelCount,
                    2,
                    encoding,
                    2);
        }
        // A nonzero offset forces a copy of just the slice so native code reads from index 0; with
        // offset 0 the original array is used with len bytes.
        byte[] outBuffer = offset == 0 ? buffer : Arrays.copyOfRange(buffer, offset, offset + len);
        int outLength = len;
        if (resampler != null) {
            outLength = resampler.resample(outBuffer, outLength, resampleBuffer, resampleBuffer.length);
            outBuffer = resampleBuffer;
        }
        if (aacEncoder != null) {
            aacEncoder.pushData(outBuffer, outLength);
        }
    }
}
