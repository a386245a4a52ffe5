/*
 * Runs an H264Encoder's output loop on its own thread and hands each encoded group to a
 * MirrorPlayer through pushFrames. Codec-config buffers are pushed when the output format changes,
 * and frame buffers are pushed for each real output. The loop holds lock for its whole run, so a
 * pause only takes effect at the end of an iteration, where the thread waits on lock until
 * resumeEncoding or an interrupt. The flags finished, encodeDone and running decide how the loop
 * ends and whether the handler gets MSG_STOP. requestStop, shutdown, markEncodeDone and release
 * each set a different mix of these flags.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.mirror.control.DirectMirrorDevice;
import com.hpplay.sdk.source.mirror.control.MirrorPlayer;
import com.hpplay.sdk.source.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncoder extends Thread {
    private static final String TAG = "VideoEncoder";
    private WriteCompleteListener listener;
    private H264Encoder encoder;
    private Object lock = new Object();
    private MirrorPlayer source;
    private ByteBuffer[] frameBuffers;
    private ByteBuffer[] configBuffers;
    private Handler handler;
    private boolean needConfig;
    private boolean recording = false;
    private boolean finished = false;
    private boolean running = true;
    private volatile boolean paused;
    private boolean encodeDone;

    /**
     * The encoder is sized to the source's width and height, and its conversion flag follows
     * whether the source is connected at construction time.
     */
    public VideoEncoder(MirrorPlayer source, H264Encoder encoder, Handler handler, boolean needConfig) {
        this.setName("VideoEncoder");
        this.source = source;
        this.handler = handler;
        this.needConfig = needConfig;
        this.encoder = encoder;
        // These arrays are filled by the encoder's writeCodecConfig, buildPlistPacket and
        // processOutput and then pushed as a group; the same arrays are reused for every output.
        this.configBuffers = new ByteBuffer[2];
        this.frameBuffers = new ByteBuffer[3];
        encoder.setConvertEnabled(this.source.isConnected());
        encoder.setSize(source.getWidth(), source.getHeight());
    }

    public void pause() {
        this.paused = true;
    }

    /**
     * Notifies only when paused, so a call without an earlier pause wakes nothing. The loop holds
     * lock until it waits, so the flag is cleared under lock: a loop that has not reached its pause
     * check yet still waits once and frees lock, and the woken loop does not wait again.
     */
    public void resumeEncoding() {
        if (paused) {
            synchronized (lock) {
                paused = false;
                this.lock.notify();
            }
        }
    }

    @Override
    public void run() {
        try {
            Logger.i(TAG, "start run");
            this.encodeLoop(needConfig);
        } catch (Exception e) {
            sendEndMessage();
            Logger.w(TAG, e);
        }
    }

    public void setListener(WriteCompleteListener listener) {
        this.listener = listener;
    }


    public void encodeLoop(boolean needConfig) {
        if (recording) {
            File rootPath = new File(Session.getInstance().contextPath.getPath("sdcard_av"));
            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.US);
            File file = new File(rootPath, dateFormat.format(new Date()) + ".h264");
            file.delete();
            try {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                encoder.setOutputStream(fos);
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
        }
        // After requestStop, the loop ends only once the width from ScreenUtil differs from this
        // starting value; until then it keeps draining output.
        int startWidth = ScreenUtil.getScreenWidth(source.getContext());
        long time = System.currentTimeMillis();
        int count = 0;
        synchronized (lock) {
            while (running) {
                if (finished && ScreenUtil.getScreenWidth(source.getContext()) != startWidth) {
                    running = false;
                    break;
                }
                int outputIndex = encoder.dequeueOutput();
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    LeLog.i(TAG, "------------> INFO_OUTPUT_FORMAT_CHANGED");
                    // With needConfig false and a DirectMirrorDevice source, a plist packet built
                    // from the source name is pushed ahead of the codec config.
                    if (!needConfig && source instanceof DirectMirrorDevice) {
                        encoder.buildPlistPacket(configBuffers, source.getName());
                        source.pushFrames(configBuffers);
                    }
                    // The new output format supplies the codec config that is written into
                    // configBuffers and pushed.
                    MediaFormat mediaFormat = encoder.codec.getOutputFormat();
                    encoder.writeCodecConfig(configBuffers, mediaFormat);
                    source.pushFrames(configBuffers);

                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // A buffers-changed signal needs the encoder's output buffer array reloaded;
                    // other negative indices fall through to the pause check with nothing pushed.
                    encoder.refreshOutputBuffers();
                } else {
                    if (outputIndex >= 0) {
                        ByteBuffer outputBuffer = encoder.getOutputBuffer(outputIndex);
                        int state = encoder.processOutput(frameBuffers, outputBuffer, outputIndex, encoder.bufferInfo);
                        // Outputs with state INVALID_FRAME or EMPTY_FRAME are not counted, pushed or
                        // released here.
                        if (!(state == H264Encoder.EMPTY_FRAME || state == H264Encoder.INVALID_FRAME)) {
                            count++;
                            if (outputIndex >= 0) {
                                // Frames are counted per window of just over one second; for
                                // example, 17 outputs pushed within 1020 ms log fps ==> 17 and
                                // start a new window.
                                if (System.currentTimeMillis() - time > 1000) {
                                    Logger.e(TAG, "fps ==> " + count);
                                    time = System.currentTimeMillis();
                                    count = 0;
                                }
                                source.pushFrames(frameBuffers);
                                encoder.releaseOutputBuffer(outputIndex);
                            }
                        }
                    }
                }
                // Pausing is checked only here, after an output has been handled. An interrupt
                // from release wakes the wait while paused stays set, so the loop waits again
                // unless running was already cleared.
                if (paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.w(TAG, e);
                    }
                }
            }
        }
        // The listener hears of completion only after requestStop, shutdown or markEncodeDone; a
        // loop ended by release alone goes straight to sendEndMessage.
        if (listener != null && (finished || encodeDone)) {
            listener.onWriteComplate();
        }
        sendEndMessage();
        Logger.i(TAG, " record over ---> ");
    }

    /**
     * MSG_STOP is sent only when neither finished nor encodeDone is set, so an explicit stop
     * does not report an end.
     */
    private void sendEndMessage() {
        if (!finished && !encodeDone)
            handler.sendEmptyMessage(ScreenCastWorker.MSG_STOP);
    }

    public void requestStop() {
        finished = true;
    }

    public void shutdown() {
        // resumeEncoding wakes a paused loop so it can observe running being false; setting
        // finished keeps the exit from sending MSG_STOP.
        resumeEncoding();
        finished = true;
        running = false;
    }

    public void markEncodeDone() {
        encodeDone = true;
    }

    public boolean isEncodeDone() {
        return encodeDone;
    }

    /**
     * finished is not set here, so the ending loop still sends MSG_STOP unless encodeDone was
     * marked.
     */
    public void release() {
        running = false;
        if (null != encoder) {
            encoder.stop();
        }
        try {
            // Interrupting the thread breaks a pending lock.wait, and the loop catches that
            // exception.
            this.interrupt();
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
    }

    public interface WriteCompleteListener {
        void onWriteComplate();
    }
}
