/*
 * Captures stereo 16-bit PCM from either the system output (remote submix) or the microphone,
 * encodes it in 1920-byte blocks with the FDK encoder, and sends each encoded frame behind a
 * 12-byte RTP header. The constructor picks the source and builds the AudioRecord. setDestination,
 * setChannel and setStateListener take effect only if called before start, because run resolves
 * the host and opens the socket once. run fills a ring buffer from AudioRecord reads and drains it
 * in fixed blocks, thinning 48 kHz submix input toward 44.1 kHz first. sendPacket writes to an
 * OutputStream or a UDP socket, and release tears everything down when the loop ends.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.hpplay.audioread.audioencode;
import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioEncoderThread extends Thread implements ISpacailChannelInteractive {
    private static final String TAG = "AudioEncoder";

    public static final String XIAOMI_FINGERPRINT = "xiaomi";

    public static final String VIVO_FINGERPRINT = "vivo";

    /**
     * Stereo 16-bit means every sample frame is 4 bytes; the resampler in run copies and drops
     * audio in 4-byte steps because of this.
     */
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO; //双声道,CHANNEL_CONFIG_MONO =16:单声道
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; //量化位数，目前Android支持的是16bit,AUDIO_FORMAT_PCM_8BIT=3
    private AudioRecord audioRecord;
    private audioencode encoder;
    private Context context;
    private DatagramSocket socket;
    private InetAddress address;
    private NoiseSuppressor noiseSuppressor = null;
    private RandomAccessFile debugPcmFile = null;
    private RandomAccessFile debugProcessedPcmFile = null;
    /**
     * This is overwritten during construction: initSystemRecord sets 48000 for submix capture and
     * initMicRecord sets 44100.
     */
    private int sampleRate = 44100;//采样率，目前44100是唯一可以保证在所有设备上使用的频率,22050、16000、11025在一些设备上也可以使用。
    private int bufferSize = 16 * 1024;
    private int minBufferSize = 0;
    private int port = 0;
    private long frameCount = 0;
    /**
     * Used both as the destination of AudioRecord reads and as the 1920-byte staging block handed
     * to the encoder.
     */
    private byte[] readBuffer = new byte[bufferSize];
    private String host;
    private boolean stopped = false;
    private boolean blocking = true;
    /**
     * Static, so one lock is shared by all instances; run takes it before encoder init and release
     * unlocks it, which serializes encoder use across instances.
     */
    private static final Lock encodeLock = new ReentrantLock();
    /**
     * Advanced by 480 before each packet, so the first packet carries 960; 480 is the number of
     * stereo frames in one 1920-byte block (1920 / 4).
     */
    private int rtpTimestamp = 480;
    /**
     * A short wraps from 32767 to -32768, but only its low 16 bits go on the wire, so the sequence
     * still counts up modulo 65536.
     */
    private short sequenceNumber = 0;
    /**
     * readPosition and writePosition are running byte counts that only grow; the ring index is the
     * value modulo 983040, and their difference is the unencoded backlog.
     */
    private long readPosition;
    private long writePosition;
    /**
     * 983040 is 512 × 1920, so 1920-byte reads starting at a multiple of 1920 never straddle the
     * end; writes of arbitrary length can, and are split in two.
     */
    private byte[] ringBuffer = new byte[983040];
    private boolean saveDebugPcm = false;
    /**
     * rawCapture and systemCapture select which branch of run's loop handles each read.
     */
    private boolean rawCapture;
    private boolean systemCapture = false;
    private boolean rtpEnabled;
    private boolean isSystemApp;
    /**
     * Checked only on the UDP path; stream output keeps flowing while paused.
     */
    private boolean sendPaused = false;
    private OutputStream output;
    private AudioStateListener stateListener;


    /**
     * The AudioRecord is created here, so construction already decides the capture source; port is
     * still 0 when logged.
     */
    public AudioEncoderThread(Context context, boolean rtpEnabled) {
        setName(TAG);
        this.context = context;
        this.rtpEnabled = rtpEnabled;
        isSystemApp = Preference.getInstance().get("is_system_app", false);
        Logger.info(TAG, "AudioRecordThread ,sp=" + port + "   isSystemApp " + isSystemApp);
        initSystemRecord();
    }

    /**
     * Without a context the permission check is skipped, and rtpEnabled stays false, so sendPacket
     * drops UDP frames; data only leaves through an OutputStream given to setChannel.
     */
    public AudioEncoderThread() {
        setName(TAG);
        isSystemApp = true;
        Logger.info(TAG, "AudioRecordThread ,sp=" + port + "   isSystemApp " + isSystemApp);
        initSystemRecord();
    }

    //AudioRecordThread的发送地址和端口
    public void setDestination(int port, String host) {
        this.port = port;
        this.host = host;
    }


    @TargetApi(16)
    private void initSystemRecord() {
        // System capture is chosen when the build fingerprint contains either manufacturer string
        // or the app is flagged as a system app; otherwise the microphone is used.
        if (Build.FINGERPRINT.toLowerCase().contains(XIAOMI_FINGERPRINT) || Build.FINGERPRINT.toLowerCase().contains(VIVO_FINGERPRINT) || isSystemApp) {
            rawCapture = false;
            systemCapture = true;
            // Submix capture needs CAPTURE_AUDIO_OUTPUT; when it is missing on the first
            // manufacturer, a vendor content provider is asked to grant it, and any failure is
            // only logged.
            if (!DeviceConfig.isPermissionRequestSkipped() && context != null) {
                int permission = context.checkCallingOrSelfPermission("android.permission.CAPTURE_AUDIO_OUTPUT");
                Logger.debug(TAG, "checkPermission result : " + permission);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    if (Build.FINGERPRINT.toLowerCase().contains(XIAOMI_FINGERPRINT)) {
                        try {
                            ContentResolver contentResolver = context.getContentResolver();
                            contentResolver.call(Uri.parse("content://com.miui.security.permission"), "grant_permission", "lecast", null);
                        } catch (Exception e) {
                            Logger.error(TAG, "call error", e);
                        }
                    }
                }
            }
        } else {
            rawCapture = true;
        }
        if (systemCapture) {
            sampleRate = 48000;
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT);
            Logger.warn(TAG, "minBufferSize=" + minBufferSize);
            try {
                // Submix capture runs at 48000 Hz with ten times the minimum buffer to absorb
                // scheduling delays of the reading thread.
                audioRecord = new AudioRecord(AudioSource.REMOTE_SUBMIX,
                        sampleRate,
                        CHANNEL_CONFIG,
                        AUDIO_FORMAT,
                        minBufferSize * 10);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            int state = audioRecord.getState();
            Logger.info(TAG, "getAudioSessionId=" + audioRecord.getAudioSessionId() + ",size=" + minBufferSize + " state: " + state + ",sample: " + audioRecord.getSampleRate());

            // On init failure the submix recorder is released and the microphone is used instead;
            // systemCapture stays true, so run still takes the submix branch, but since sampleRate
            // is then 44100 the samples are copied without resampling.
            if (state == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                try {
                    audioRecord.release();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                rawCapture = true;
                initMicRecord();
            } else if (state == audioRecord.STATE_UNINITIALIZED) {
                Logger.info(TAG, " set mAudioRecord null  ");
                audioRecord = null;
            }
        } else {
            initMicRecord();
        }
    }

    private void initMicRecord() {
        sampleRate = 44100;
        // After a submix fallback the 48 kHz minBufferSize is reused rather than recomputed.
        if (!systemCapture) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT);
        }
        try {
            audioRecord = new AudioRecord(AudioSource.MIC,
                    sampleRate,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    minBufferSize * 10);
            Logger.debug(TAG, "init setAudioSourceMic-----");
            // The submix branch of run only processes reads while blocking is true.
            blocking = true;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Only UDP sends are suppressed; capture and encoding continue and sequence and timestamp
     * still advance, so the receiver sees a jump on resume.
     */
    public void pause() {
        sendPaused = true;
    }

    public void resumeSend() {
        sendPaused = false;
    }

    @Override
    public void run() {
        int nBytes = 0;
        int nLeftBytes = 0;
        int pcmPos = 0;
        int padConstNum = 0;
        int padStopNum = 0;
        int totalStopNum = 0;
        int lastStopNum = 0;
        // The first 12 bytes of rtpData are filled by sendPacket with the RTP header; encoded
        // payload is always copied in at offset 12.
        byte[] rtpData = new byte[bufferSize];
        byte[] pcmTemp = new byte[bufferSize];
        byte[] frameTemp = new byte[2 * 1024];
        // One-element array used as an out-parameter through which the encoder reports the encoded
        // length.
        int[] encodeFrameLen = new int[1];
        int ret = 0;

        Logger.info(TAG, " AudioRecorder run");
        // Returns without release when no recorder exists, so the encoder lock is never taken.
        if (audioRecord == null) {
            return;
        }
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        encoder = audioencode.getInstance();
        // The lock is held from here until release; every exit from run after this point passes
        // through release.
        encodeLock.lock();
        encoder.InitFdkEncoder(192000, 44100);
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Logger.warn(TAG, "usemic Audio Record Failed");
            encodeLock.unlock();
            release();
            return;
        }
        try {
            audioRecord.startRecording();
            // The socket is only opened when no stream was set; if host lookup fails the exception
            // is just logged, socket stays null, and sendPacket silently drops UDP frames.
            if (output == null) {
                address = InetAddress.getByName(host);
                socket = new DatagramSocket();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        openDebugFiles();
        Logger.info(TAG, " start record");
        if (stateListener != null) {
            stateListener.onStartEncoder();
        }
        // Runs until requestStop, or a failed stream write in sendPacket, sets stopped.
        while (!stopped) {
            if (systemCapture) {
                if (!blocking) {
                    nBytes = audioRecord.read(readBuffer, 0, bufferSize);
                } else {
                    nBytes = audioRecord.read(readBuffer, 0, bufferSize);
                    Logger.info(TAG, "read len " + bufferSize + " " + readBuffer[0] + " " + readBuffer[1] + " " + readBuffer[3] + " " + readBuffer[Math.max(nBytes, 0) / 2]);
                    if (nBytes > 0) {
                        if (rawCapture && 48000 != sampleRate) {
                            try {
                                System.arraycopy(readBuffer, 0, ringBuffer, (int) (writePosition % 983040), nBytes);
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        } else {//48KHz to 44.1KHz
                            int i;
                            int j = 0;
                            int droppedFrames = 0;
                            for (i = 0; i < (nBytes / 4); i++) {
                                // Frames are kept unless their index is a multiple of 12, except
                                // that a multiple of 480 is kept; of 480 frames starting at phase
                                // 0 the 39 multiples of 12 from 12 to 468 are dropped, leaving
                                // 441, which is the 44100/48000 ratio.
                                if (0 == (pcmPos + i) % (12 * 40)) {
                                    pcmTemp[4 * j] = readBuffer[4 * i];
                                    pcmTemp[4 * j + 1] = readBuffer[4 * i + 1];
                                    pcmTemp[4 * j + 2] = readBuffer[4 * i + 2];
                                    pcmTemp[4 * j + 3] = readBuffer[4 * i + 3];
                                    j += 1;
                                } else if ((i + pcmPos) % 12 != 0) {
                                    pcmTemp[4 * j] = readBuffer[4 * i];
                                    pcmTemp[4 * j + 1] = readBuffer[4 * i + 1];
                                    pcmTemp[4 * j + 2] = readBuffer[4 * i + 2];
                                    pcmTemp[4 * j + 3] = readBuffer[4 * i + 3];
                                    j += 1;
                                } else {
                                    droppedFrames += 1;
                                }
                            }
                            pcmPos = (i + pcmPos - j) % (12 * 40);
                            // nBytes now counts the bytes actually placed in pcmTemp, which is
                            // what gets written to the ring and added to writePosition.
                            nBytes -= 4 * droppedFrames;
                            // Example: at ring offset 982000 with 2000 bytes, remainingBytes is
                            // 1040 copied at the end and the other 960 land at the start.
                            int remainingBytes = 983040 - (int) (writePosition % 983040);
                            if (nBytes > remainingBytes) {
                                try {
                                    System.arraycopy(pcmTemp, 0, ringBuffer, (int) (writePosition % 983040), remainingBytes);
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                }
                                try {
                                    System.arraycopy(pcmTemp, remainingBytes, ringBuffer, 0, nBytes - remainingBytes);
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                }
                            } else {
                                try {
                                    System.arraycopy(pcmTemp, 0, ringBuffer, (int) (writePosition % 983040), nBytes);
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                }
                            }
                        }
                        // encodeFrames advances writePosition by nBytes and drains full blocks to
                        // the encoder.
                        encodeFrames(frameTemp, rtpData, nBytes);
                    } else {
                        // No data: wait 10 ms and retry without reaching the pacing sleep at the
                        // end of the loop.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Logger.error(TAG, e);
                        }
                        continue;
                    }

                }
            } else if (rawCapture) {
                nBytes = audioRecord.read(readBuffer, 0, bufferSize);
                if (nBytes > 0) {
                    int remainingBytes = 983040 - (int) (writePosition % 983040);
                    if (nBytes > remainingBytes) {
                        try {
                            System.arraycopy(readBuffer, 0, ringBuffer, (int) (writePosition % 983040), remainingBytes);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        try {
                            System.arraycopy(readBuffer, remainingBytes, ringBuffer, 0, nBytes - remainingBytes);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    } else {
                        try {
                            System.arraycopy(readBuffer, 0, ringBuffer, (int) (writePosition % 983040), nBytes);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                    // Advanced only after the copy so the drain loop below sees exactly the bytes
                    // just stored.
                    writePosition += nBytes;
                    // Strictly greater than 1920, so a backlog of exactly one block waits for the
                    // next read; each pass consumes one block of 480 stereo frames.
                    while (!stopped && (writePosition - readPosition) > 1920) {
                        try {
                            System.arraycopy(ringBuffer, (int) (readPosition % 983040), readBuffer, 0, 1920);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        readPosition += 1920;
                        if (saveDebugPcm) {
                            try {
                                debugProcessedPcmFile.write(readBuffer, 0, 1920);
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }
                        encodeFrameLen[0] = 0;
                        try {
                            ret = encoder.FdkEncodeAudio(frameTemp, encodeFrameLen, readBuffer, 1920);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        // An encode failure breaks only this drain loop; the outer loop keeps
                        // reading and the remaining backlog is drained after the next read.
                        if (ret != 0) {
                            Logger.warn(TAG, "Audio Frame Encode Failed");
                            break;
                        }
                        try {
                            System.arraycopy(frameTemp, 0, rtpData, 12, encodeFrameLen[0]);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                        frameCount += 1;
                        // The encoder may return zero bytes for a block; nothing is sent then, but
                        // frameCount still advances.
                        if (encodeFrameLen[0] > 0) {
                            sendPacket(rtpData, socket, address, encodeFrameLen[0]);
                        }
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                    continue;
                }
            }

            // Both modes sleep 10 ms when a read did not return exactly 2048 bytes; only in
            // blocking mode does an interrupt from requestStop end the loop here.
            if (!blocking) {
                if (nBytes != 2048) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }
                }
            } else {
                if (nBytes != 2048) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                        break;
                    }
                }
            }
        }
        // Reached on every loop exit, so the recorder, socket, encoder and lock are freed here.
        release();

        Logger.info(TAG, "audio thread exit...");
    }

    /**
     * Leaves between 1920 and 3840 bytes buffered because it drains only while the backlog exceeds
     * 3840; unlike the microphone path, an encode failure is logged and the next block is tried.
     */
    private void encodeFrames(byte[] frameTemp, byte[] rtpData, int nBytes) {
        int ret = 0;
        writePosition += nBytes;
        int[] encodeFrameLen = new int[1];
        while (!stopped && (writePosition - readPosition) > 3840) {
            try {
                System.arraycopy(ringBuffer, (int) (readPosition % 983040), readBuffer, 0, 1920);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            readPosition += 1920;
            encodeFrameLen[0] = 0;
            try {
                ret = encoder.FdkEncodeAudio(frameTemp, encodeFrameLen, readBuffer, 1920);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            if (ret == 0) {
                try {
                    System.arraycopy(frameTemp, 0, rtpData, 12, encodeFrameLen[0]);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                frameCount += 1;
                if (encodeFrameLen[0] > 0) {
                    sendPacket(rtpData, socket, address, encodeFrameLen[0]);
                }
            } else {
                Logger.warn(TAG, "Audio Frame Encode Failed");
            }
        }
    }

    /**
     * Deletes and recreates both PCM files so each session starts with empty files.
     */
    void openDebugFiles() {
        if (saveDebugPcm) {
            String pcmPath = "/sdcard";
            File origPcm = new File(pcmPath + "/sv.pcm");
            if (origPcm.exists()) {
                origPcm.delete();
            }
            if (!origPcm.exists()) {
                try {
                    origPcm.createNewFile();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            try {
                debugPcmFile = new RandomAccessFile(origPcm, "rw");
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            File standardPcm = new File(pcmPath + "/sva.pcm");
            if (standardPcm.exists()) {
                standardPcm.delete();
            }
            if (!standardPcm.exists()) {
                try {
                    standardPcm.createNewFile();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            try {
                debugProcessedPcmFile = new RandomAccessFile(standardPcm, "rw");
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
    }

    // stop run() after next read
    public void requestStop() {
        Logger.info(TAG, " set audio thread stop status");
        // The interrupt wakes run from a sleep, so it notices stopped without waiting out a full
        // read cycle.
        stopped = true;
        interrupt();
    }

    // send audio rtp packet through network
    private void sendPacket(byte[] data, DatagramSocket socket, InetAddress host, int dataLen) {
        DatagramPacket packet = null;
        byte[] tempData = null;
        // Returns when neither a stream nor a usable UDP path (socket, address and rtpEnabled)
        // exists.
        if ((socket == null || host == null || !rtpEnabled) && output == null) {
            return;
        }
        try {
            // 0x80 is RTP version 2 with no padding, extension or CSRC entries; 96 is a dynamic
            // payload type with the marker bit clear.
            data[0] = (byte) 0x80;
            data[1] = (byte) 96;
            // Sequence goes big-endian into bytes 2-3 and timestamp into bytes 4-7; bytes 8-11,
            // the SSRC, stay zero.
            sequenceNumber += 1;
            data[2] = (byte) (sequenceNumber >> 8);
            data[3] = (byte) sequenceNumber;
            rtpTimestamp += 480;
            data[4] = (byte) (rtpTimestamp >> 24);
            data[5] = (byte) (rtpTimestamp >> 16);
            data[6] = (byte) (rtpTimestamp >> 8);
            data[7] = (byte) rtpTimestamp;
            data[8] = 0;
            data[9] = 0;
            data[10] = 0;
            data[11] = 0;
            if (output != null) {
                // Stream framing is a 4-byte little-endian length that counts itself, then the RTP
                // packet; a 300-byte payload gives 316, written as 0x3C, 0x01, 0, 0.
                tempData = new byte[12 + dataLen + 4];
                int tempLen = 12 + dataLen + 4;
                tempData[0] = (byte) (tempLen & 0xff);
                tempData[1] = (byte) ((tempLen >> 8) & 0xff);
                tempData[2] = (byte) ((tempLen >> 16) & 0xff);
                tempData[3] = (byte) ((tempLen >> 24) & 0xff);
                System.arraycopy(data, 0, tempData, 4, (12 + dataLen));
                try {
                    output.write(tempData);
                    output.flush();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    // run() ends its loop and releases everything once.
                    stopped = true;
                }
            } else {
                // The pause flag only applies here, on the UDP branch.
                if (!sendPaused) {
                    // The packet wraps the caller's array directly, so the header just written is
                    // sent without copying.
                    packet = new DatagramPacket(data, 12 + dataLen, host, port);
                    socket.send(packet);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            packet = null;
            tempData = null;
        }
    }

    /**
     * Runs when run() ends, also after a stream write failed. Afterwards the buffers are null, so
     * the instance cannot record again.
     */
    public synchronized void release() {
        if (stateListener != null) {
            stateListener.onAudioEncoderExit();
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
        // Each teardown step has its own try so a failure in one still lets the rest run.
        try {
            audioRecord.stop();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        try {
            audioRecord.release();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (encoder != null) {
            encoder.CloseFdkEncoder();
            encoder = null;
        }
        ringBuffer = null;
        readBuffer = null;
        if (saveDebugPcm) {
            try {
                debugPcmFile.close();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            try {
                debugProcessedPcmFile.close();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        // ReentrantLock.unlock throws when the calling thread does not hold the lock, as when
        // release is called from another thread; the exception is only logged.
        try {
            encodeLock.unlock();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        Logger.info(TAG, "audio thread exit...");
    }

    @Override
    public void setChannel(OutputStream writer) {
        // With a stream set, run skips opening the socket and sendPacket writes length-prefixed
        // packets to it instead; set it before start.
        output = writer;
    }

    @Override
    public void setStateListener(AudioStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void startTask() {
        // Thread.start may only be called once per instance, so startTask cannot restart a stopped
        // encoder.
        start();
    }

    @Override
    public void stopTask() {
        requestStop();
    }

}
