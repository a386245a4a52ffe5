/*
 * Records the screen through a MediaProjection and sends H.264 output to every connected device.
 * The constructor prepares the encoder with codecCallback, and restartEncoder re-prepares it
 * before calling startEncoder. startEncoder is the only place the virtual display that feeds
 * encoder.inputSurface is created. Display and projection callbacks, run on the main looper,
 * switch started, which gates the polling loop in run. Encoded output arrives through run's
 * dequeue loop or through codecCallback. Both paths turn it into config or packet buffers, drop
 * disconnected devices, then write through the parent's writeBuffers. releaseEncoder and shutdown
 * release the display and the projection callback.
 */
package com.hpplay.sdk.source.mirror.distribute;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;

import com.hpplay.sdk.source.mirror.H264Encoder;
import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@SuppressLint("WrongConstant")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenDistributor extends MultiMirrorVideoDistributor {

    private final static String tag = "MultiMirrorSRDistributor";

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * True only between a display resume and a pause, stop or projection stop; run polls the
     * encoder only while it is true.
     */
    private boolean started;

    private ProjectionCallback projectionCallback;
    private ScreenCallback screenCallback;
    private Handler handler;
    private Context context;

    /**
     * The capture size goes to both the encoder and the virtual display, so frames fill the
     * encoder surface.
     */
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    /**
     * Two slots that writeCodecConfig fills from the output format; they are sent to devices ahead
     * of frame data.
     */
    private ByteBuffer[] config;

    /**
     * Field initializers run before this body, so codecCallback already exists when initScreenRecord
     * hands it to the encoder.
     */
    public ScreenDistributor(int width, int height, int bitrate, int frameRate, MediaProjection
            mediaProjection, Context context) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.mediaProjection = mediaProjection;
        // Must exist before initScreenRecord, which calls into it.
        encoder = new H264Encoder();
        initScreenRecord();
        packetBuffers = new ByteBuffer[3];
        config = new ByteBuffer[2];
    }

    private void initScreenRecord() {
        // Records whether encoder setup worked; startEncoder and run both refuse to work while it
        // is false.
        encoderReady = encoder.initScreenRecord(width, height, bitrate, frameRate, codecCallback);
    }

    @SuppressLint("NewApi")
    private static class ScreenCallback extends VirtualDisplay.Callback {
        private final static String tag = "MultiMirrorSRDistributor";
        private WeakReference<ScreenDistributor> mReference;

        public ScreenCallback(ScreenDistributor screenCast) {
            mReference = new WeakReference<>(screenCast);
        }

        public void onResumed() {
            if (null == mReference) {
                Logger.e(tag, "onResumed mReference is null");
                return;
            }
            ScreenDistributor screenCast = mReference.get();
            if (null == screenCast) {
                Logger.e(tag, "onResumed screenCast is null");
                return;
            }
            // A resume, also after a pause, lets frames flow again.
            Logger.e(tag, "-------------------> mirror start successful");
            screenCast.started = true;
        }

        /**
         * Clearing started sends run back to its 10 ms sleep until the next resume.
         */
        public void onPaused() {
            if (null == mReference) {
                Logger.e(tag, "onPaused mReference is null");
                return;
            }
            Logger.e(tag, "VirtualDisplayCallback onPaused");
            ScreenDistributor screenCast = mReference.get();
            if (null == screenCast) {
                Logger.e(tag, "onResumed screenCast is null");
                return;
            }
            screenCast.started = false;
        }

        public void onStopped() {
            if (null == mReference) {
                Logger.e(tag, "onPaused mReference is null");
                return;
            }
            Logger.e(tag, "VirtualDisplayCallback onPaused");
            ScreenDistributor screenCast = mReference.get();
            if (null == screenCast) {
                Logger.e(tag, "onResumed screenCast is null");
                return;
            }
            screenCast.started = false;
            Logger.e(tag, "VirtualDisplayCallback onStop");
        }
    }

    @SuppressLint("NewApi")
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Logger.e(tag, "MediaProjectionCallback onStop");
            started = false;
        }
    }

    private int density = 1;
    /**
     * Three slots that processOutput fills with one encoded packet.
     */
    private ByteBuffer[] packetBuffers;

    /**
     * Needs a successful encoder init and a projection; either missing makes it return false with
     * nothing created.
     */
    private boolean startEncoder() {
        if (!encoderReady) {
            Logger.w(tag, "startEncoder failed");
            return false;
        }

        if (mediaProjection == null) {
            Logger.w(tag, "mMediaProjection is null");
            return false;
        }

        try {
            Logger.e(tag, "startEncoder create screen record function");
            // Callbacks are posted to the main looper, so started is written there and read on
            // this distributor's thread.
            handler = new Handler(context.getMainLooper());
            screenCallback = new ScreenCallback(this);
            projectionCallback = new ProjectionCallback();
            mediaProjection.registerCallback(projectionCallback, handler);
            // Renders width by height at density 1 straight into the encoder's input surface, so
            // encoding needs no copy.
            virtualDisplay = mediaProjection.createVirtualDisplay
                    (tag + "-display", width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            encoder.inputSurface, screenCallback, handler);
            return true;
        } catch (Exception e) {
            Logger.error(tag, e);
            return false;
        }
    }

    @Override
    public void run() {
        disabled = true;
        super.run();

        while (!stopped.get()) {
            // Polls only while frames flow and the encoder is ready; otherwise it sleeps 10 ms and
            // checks again, until stopped.
            if (started && encoderReady) {
                try {
                    // Waits up to encoder.frameDuration for output before trying again.
                    int outIndex = encoder.codec.dequeueOutputBuffer(encoder.bufferInfo, encoder
                            .frameDuration);
                    // A format change rebuilds the codec config and sends it to all
                    // still-connected devices.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat mediaFormat = encoder.codec.getOutputFormat();
                        encoder.writeCodecConfig(config, mediaFormat);
                        try {
                            removeDisconnectedDevices();
                            writeBuffers(config);
                        } catch (IOException e) {
                            Logger.error(tag, e);
                        }
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Refreshes the cached buffer array after the codec replaced it.
                        encoder.outputBuffers = encoder.codec.getOutputBuffers();
                    } else if (outIndex >= 0) {
                        ByteBuffer byteBuffer = encoder.codec.getOutputBuffer(outIndex);
                        int state = encoder.processOutput(packetBuffers, byteBuffer, outIndex,
                                encoder.bufferInfo);
                        // Empty and invalid frames are not sent.
                        if (state != H264Encoder.EMPTY_FRAME && state != H264Encoder.INVALID_FRAME && outIndex >= 0) {
                            try {
                                removeDisconnectedDevices();
                                writeBuffers(packetBuffers);
                                // The buffer goes back to the codec only after the write finishes.
                                encoder.releaseBuffer(encoder.codec, outIndex);
                            } catch (Exception e) {
                                Logger.error(tag, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(tag, e);
                    Logger.e(tag, "------------>  decode error");
                }
            } else {
                try {
                    Logger.e(tag, "-------------------> waite ");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.error(tag, e);
                }
            }
        }
    }

    /**
     * The callback path does the same work as the polling loop for output the codec delivers
     * through callbacks.
     */
    private MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
            Logger.e(tag, "------------->onInputBufferAvailable " + i);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo
                bufferInfo) {
            Logger.e(tag, "------------->onOutputBufferAvailable " + i);
            ByteBuffer byteBuffer = mediaCodec.getOutputBuffer(i);
            int state = encoder.processOutput(packetBuffers, byteBuffer, i, bufferInfo);
            if (state != H264Encoder.EMPTY_FRAME && state != H264Encoder.INVALID_FRAME && i >= 0) {
                try {
                    removeDisconnectedDevices();
                    writeBuffers(packetBuffers);
                    encoder.releaseBuffer(mediaCodec, i);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            Logger.e(tag, "------------->onError " + e.toString());
            // Goes through the overridden releaseEncoder, so a codec error also tears down the
            // display and projection callback.
            releaseEncoder();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            Logger.e(tag, "------------->onOutputFormatChanged  ");
            encoder.writeCodecConfig(config, mediaFormat);
            try {
                Logger.e(tag, "----------------------------------->INFO_OUTPUT_FORMAT_CHANGED ");
                removeDisconnectedDevices();
                writeBuffers(config);
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        }
    };

    @Override
    public void releaseEncoder() {
        super.releaseEncoder();
        releaseProjection();
    }

    @Override
    public void restartEncoder() {
        Logger.e(tag, "restartEncoder");
        // Re-prepares the encoder before building a new display for its surface; the result of
        // startEncoder is not checked.
        initScreenRecord();
        startEncoder();
    }

    /**
     * The null checks make a second call do nothing. mediaProjection cannot be null here, because
     * projectionCallback is only set after startEncoder checked it.
     */
    private void releaseProjection() {
        Logger.e(tag, "releaseMediaProjectionCallbacks");
        if (null != virtualDisplay) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (null != projectionCallback) {
            // Called by hand so started drops to false before the callback is unregistered.
            projectionCallback.onStop();
            mediaProjection.unregisterCallback(projectionCallback);
            projectionCallback = null;
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Clearing encoderReady stops the polling loop before the projection is released.
        encoderReady = false;
        Logger.e(tag, "---> stopTask");
        releaseProjection();
    }
}
