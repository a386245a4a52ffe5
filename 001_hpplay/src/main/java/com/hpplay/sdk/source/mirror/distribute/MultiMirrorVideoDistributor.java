/*
 * Runs as a thread that encodes raw frames to H.264 and writes the output to every registered
 * mirror device. Callers queue frames with offerFrame into a two-slot queue, and run feeds each
 * one to the encoder and writes the returned buffers to each device's channel. When nothing has
 * been sent for longer than the resend interval, the last frame is rewound and queued again
 * through a one-slot queue, so receivers keep getting output. Devices marked removed are dropped
 * just before a write, and a device whose write fails is dropped and reported to the audio
 * distributor. The constructor sets up the encoder; after that, devices are added and the thread
 * started, and shutdown ends the loop, which then releases the encoder.
 */
package com.hpplay.sdk.source.mirror.distribute;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Environment;

import com.hpplay.sdk.source.mirror.H264Encoder;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * h264编码&多路写入+时间戳
 */
@TargetApi(16)
public class MultiMirrorVideoDistributor extends Thread implements Pausable {
    private final String TAG = "MultiMirrorVideoDistributor";
    private int width; // 设置的视频宽
    private int height; // 设置的视频高
    private int frameRate; // 设置的视频帧率
    private int bitrate; // 设置的码率
    private Vector<MirrorDevice> devices = new Vector<>(); // 设备列表
    /**
     * offer returns false when both slots are full, so a third frame that arrives before the loop
     * takes one is dropped.
     */
    private LinkedBlockingQueue<MirrorFrame> newFrames = new LinkedBlockingQueue<>(2);
    /**
     * Holds at most one repeat frame; it is cleared whenever a new frame is taken, so a repeat
     * never goes out after a newer frame.
     */
    private LinkedBlockingQueue<MirrorFrame> staleFrames = new LinkedBlockingQueue<>(1);
    private int resendIntervalMs;
    protected H264Encoder encoder;
    /**
     * Gates both offerFrame and the run loop; it is set false by releaseEncoder and by any
     * exception while encoding.
     */
    protected boolean encoderReady;
    /**
     * When true, run returns at once without encoding.
     */
    protected boolean disabled;
    protected AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Filled by markDeviceRemoved and applied in removeDisconnectedDevices before each write.
     */
    private Vector<String> disconnectedIds = new Vector<>();
    /**
     * Time in ms of the last write; the idle branch of run compares against it to decide a resend.
     */
    private long lastSendTime = 0;
    /**
     * Both arrays are passed to readOutput; the returned index decides which one is written.
     */
    private ByteBuffer[] bufferSet;
    private ByteBuffer[] fallbackBufferSet;
    private MultiMirrorAudioDistributor listener;
    private BufferedOutputStream yuvDumpStream;

    /**
     * The last frame taken from either queue, kept so the idle branch can send it again.
     */
    private MirrorFrame currentFrame;
    /**
     * While true, writeBuffers returns without writing, but frames are still encoded.
     */
    private boolean paused = false;

    public MultiMirrorVideoDistributor() {
    }

    public MultiMirrorVideoDistributor(int width, int height, int bitrate, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        // Passed to initEncoder as given, in bits per second.
        this.bitrate = bitrate;
        this.resendIntervalMs = 200; // Resend frames for stale buffers
        this.encoder = new H264Encoder();
        // Runs last because it reads the size, rate and bitrate fields set above.
        initEncoder();
    }

    /**
     * Opens an append-mode stream on yuvtest2/yuvdata3.yuv under the storage path, creating the
     * folder and file if needed; on failure the error is logged and yuvDumpStream stays null.
     */
    private void openYuvDump() {
        File yv21dir = new File(getStoragePath() + File.separator + "yuvtest2");
        if (!yv21dir.exists()) {
            yv21dir.mkdirs();
        }
        File file = new File(getStoragePath() + File.separator + "yuvtest2" + File.separator + "yuvdata3.yuv");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            yuvDumpStream = new BufferedOutputStream(fileOutputStream);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    public String getStoragePath() {
        try {
            File sdDir = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//判断sd卡是否存在
                sdDir = Environment.getExternalStorageDirectory();//获取根目录
            }
            // When storage is not mounted, sdDir is null, and the exception from toString is
            // caught, so the method returns an empty string.
            return sdDir.toString();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return "";
    }

    public void setEncoderPaused(boolean paused) {
        encoder.setPaused(paused);
    }

    /**
     * Clears pending removals and allocates fresh buffer arrays; readiness is whatever the
     * encoder's init reports.
     */
    public void initEncoder() {
        disconnectedIds.clear();
        bufferSet = new ByteBuffer[3];
        fallbackBufferSet = new ByteBuffer[2];
        encoderReady = encoder.initEncoder(width, height, bitrate, frameRate);

    }

    public void restartEncoder() {
        Logger.e(TAG, "-- > restartEncoder");
        initEncoder();
    }

    /**
     * 设置设备列表
     *
     * @param devs
     */
    @TargetApi(21)
    public void addDevices(MirrorDevice... devs) {
        // Duplicates are not checked, so a device added twice receives each write twice.
        for (int i = 0; i < devs.length; ++i) {
            devices.add(devs[i]);
        }
    }

    /**
     * 记录无效DeviceId
     *
     * @param deviceId
     */
    public void markDeviceRemoved(String deviceId) {
        disconnectedIds.add(deviceId);
    }

    public void setListener(MultiMirrorAudioDistributor listener) {
        this.listener = listener;
    }

    /**
     * 设置可以编解码数据
     *
     * @param frame
     */
    public synchronized void offerFrame(MirrorFrame frame) {
        // A frame is dropped when there are no devices, when the encoder isn't ready, or when the
        // queue is full.
        try {
            if (devices.size() > 0 && isEncoderReady()) {
                newFrames.offer(frame);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 释放Encoder
     */
    public void releaseEncoder() {
        Logger.e(TAG, "releaseEncoder");
        // Readiness is cleared before the release, so offerFrame stops queuing and the loop idles;
        // the 10 ms sleep comes before the encoder is released.
        encoderReady = false;
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Logger.error(TAG, e);
        }
        if (encoder != null) {
            encoder.releaseEncoder();
        }
    }

    @Override
    public void run() {
        super.run();
        if (disabled) {
            return;
        }
        Logger.e(TAG, "start running video distributor");
        while (!stopped.get()) {
            // Polls every 10 ms until ready; an interrupt, such as the one from shutdown, ends the
            // loop.
            if (!encoderReady) {
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                    break;
                }
            }
            if (newFrames.size() > 0 || staleFrames.size() > 0) {
                MirrorFrame frame;
                // New frames take priority, and clearing staleFrames discards any pending repeat.
                if (newFrames.size() > 0) {
                    frame = newFrames.poll();
                    staleFrames.clear();
                } else {
                    frame = staleFrames.poll();
                }
                currentFrame = frame;
                // Reading moves the buffer position to its limit, which is why a resend must
                // rewind it first.
                int len = frame.buffer.remaining();
                byte[] yuvBytes = new byte[len];
                frame.buffer.get(yuvBytes);
                if (yuvBytes != null && yuvBytes.length > 0) {
                    try {
                        encoder.feedInput(yuvBytes, yuvBytes.length, frame.timestamp);
                        int index = encoder.readOutput(bufferSet, fallbackBufferSet);
                        // A format change has no output buffer index to release, so only the
                        // fallback set is written; other negative indices write nothing.
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            try {
                                removeDisconnectedDevices();

                                writeBuffers(fallbackBufferSet);
                                lastSendTime = System.currentTimeMillis();
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        } else if (index >= 0) {
                            removeDisconnectedDevices();

                            writeBuffers(bufferSet);
                            encoder.releaseOutputBuffer(index);

                            lastSendTime = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                        encoderReady = false;
                    }
                }
            } else {
                try {
                    // Repeats the last frame when nothing was sent for over 200 ms. The buffer is
                    // rewound so it can be read again, and its timestamp (µs) moves forward by the
                    // interval, e.g. 1000 becomes 201000.
                    if ((System.currentTimeMillis() - lastSendTime) > resendIntervalMs && currentFrame != null) {
                        currentFrame.buffer.rewind();
                        currentFrame.timestamp += resendIntervalMs * 1000L;
                        staleFrames.offer(currentFrame);
                    }
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                    break;
                }
            }
        }
        // Reached on stop or interrupt, so the encoder is released once the loop ends.
        releaseEncoder();
    }

    public boolean isEncoderReady() {
        return encoderReady;
    }

    protected void removeDisconnectedDevices() {
        if (disconnectedIds.size() > 0) {
            // On a match, both entries are removed and i is set to -1 so the scan restarts from
            // index 0. Example: devices [A,B,C] with ids [B] removes B, rescans [A,C] with no
            // match, and stops.
            for (int i = 0; i < devices.size(); ++i) {
                for (int j = 0; j < disconnectedIds.size(); ++j) {
                    if (devices.get(i).deviceId.equals(disconnectedIds.get(j))) {
                        disconnectedIds.remove(j);
                        devices.remove(i);
                        i = -1;
                        break;
                    }
                }
            }
        }
        // Ids that matched no device are discarded too.
        disconnectedIds.clear();
    }

    /**
     * 写入provider音视频数据
     *
     * @param bufferSet
     * @throws IOException
     */
    protected synchronized void writeBuffers(ByteBuffer... bufferSet) throws IOException {
        if (devices.size() == 0 || paused) {
            return;
        }
        // A gathering write advances each buffer's position, so the start positions are saved to
        // give every device the same bytes.
        int[] offsets = new int[bufferSet.length];
        for (int i = 0; i < bufferSet.length; ++i) {
            offsets[i] = bufferSet[i].position();
        }

        for (int i = 0; i < devices.size(); ++i) {
            try {
                devices.get(i).getOutputStream().getChannel().write(bufferSet);

                devices.get(i).getOutputStream().flush();

            } catch (Exception e) {
                Logger.error(TAG, e);
                if (listener != null) {
                    listener.removeReceiver(devices.get(i).deviceId);
                }
                devices.remove(i);
                if (devices.size() == 0) {
                    throw new IOException("devs was disconnected");
                } else {
                    i--;
                }
            }
            // Positions are restored after every device, failed ones included.
            for (int j = 0; j < bufferSet.length; ++j) {
                bufferSet[j].position(offsets[j]);
            }
        }
    }

    public void shutdown() {
        // The interrupt wakes the loop from its sleeps, and the loop then releases the encoder on
        // exit.
        stopped.set(true);
        interrupt();
        if (encoder != null) {
            encoder.stop();
        }
        listener = null;
        newFrames.clear();
        staleFrames.clear();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resumeWork() {
        paused = false;
    }

}
