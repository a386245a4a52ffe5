/*
 * Wraps an Android MediaCodec H.264 encoder and turns its output into ready-to-send ByteBuffer
 * groups. The encoder is fed either with byte arrays (initEncoder, then feedInput) or through an
 * input Surface (initScreenRecord). readOutput dequeues output with a short timeout. On a format
 * change it calls writeCodecConfig, which builds an avcC-style SPS/PPS record; for frames it calls
 * processOutput, which adds a 128-byte little-endian header and a big-endian length, and for key
 * frames runs part of the payload through FrameCipher. processOutputAnnexB and
 * writeCodecConfigCompat produce a second framing with a 0xff-marked header and a wrapping frame
 * counter; headerBuffer, sizeBuffer, outputBuffer and the convert buffers are reused, so the
 * buffers handed out are overwritten by the next call, and stop/releaseEncoder tear it all down.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.mirror.sender.VideoDataSender;
import com.hpplay.sdk.source.protocol.ConnectRequestBuilder;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.sdk.source.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The annotation only quiets lint about API 21 calls; it adds no runtime check, which is why
 * initScreenRecord and requestSyncFrame test SDK_INT themselves.
 */
@TargetApi(21)
public class H264Encoder {

    private static final String TAG = "H264Encoder";
    /**
     * Microsecond value of System.nanoTime()/1000 most recently stamped into headerBuffer by
     * processOutput, writeCodecConfig or writeHeader.
     */
    public long timestamp;
    /**
     * Both sentinels are far below MediaCodec's negative INFO_* codes, so callers can tell a
     * dropped frame from a codec status by value alone.
     */
    public static final int INVALID_FRAME = -10000;
    public static final int EMPTY_FRAME = -10001;
    /**
     * When true, key frames (NAL type 5) are copied into convertBuffer and partly transformed
     * before being handed out.
     */
    private boolean convertEnabled = true;
    /**
     * 128-byte little-endian header reused for every packet. Fields that frame headers don't write
     * keep whatever resetHeader last put there.
     */
    public ByteBuffer headerBuffer;
    /**
     * Four-byte big-endian payload length for processOutput; setBuffers can swap in a caller-owned
     * buffer.
     */
    public ByteBuffer sizeBuffer;
    public MediaCodec codec;
    /**
     * Cached codec input buffers, filled only by initEncoder; the Surface path of initScreenRecord
     * never sets them, so feedInput is only usable after initEncoder.
     */
    public ByteBuffer[] inputBuffers;
    /**
     * Cached output array that readOutput indexes directly; it goes stale after
     * INFO_OUTPUT_BUFFERS_CHANGED until refreshOutputBuffers runs.
     */
    public ByteBuffer[] outputBuffers;
    public MediaCodec.BufferInfo bufferInfo;

    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so a sync frame is requested about every 5 seconds.
     */
    private int defaultFrameInterval = 5;
    /**
     * Starts as a frame period in microseconds (33333 ≈ 1/30 s), but initScreenRecord or
     * setBuffers replace it with 10,000,000 divided by itself, and the result becomes the dequeue
     * timeout.
     */
    public long frameDuration = 33333;
    /**
     * The codec output buffer currently being framed, or a heap-copied replacement after the
     * SPS-prefix strip; release methods use it as a "frame in flight" flag.
     */
    public ByteBuffer outputBuffer;
    /**
     * Allocated lazily on the first key frame and reused; convertArray is the scratch array
     * FrameCipher works on in place.
     */
    public ByteBuffer convertBuffer;
    public byte[] convertArray;
    public Surface inputSurface;
    public int bitrate;
    public int width, height;
    /**
     * Optional dump target; when set, raw encoder output and codec config bytes are also written
     * here.
     */
    public FileOutputStream outputStream;

    /**
     * bufferInfo is created only here, so once stop() nulls it this instance can no longer dequeue
     * output.
     */
    public H264Encoder() {
        bufferInfo = new MediaCodec.BufferInfo();
        codec = null;
    }

    /**
     * While paused, feedInput drops the app's frames; initEncoder clears it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Configures a byte-buffer-input encoder. A false return means createEncoderByType, configure
     * or start threw, and no buffers have been allocated.
     */
    public boolean initEncoder(int width, int height, int bitrate, int frameRate) {
        // A new session always starts unpaused, whatever setPaused set before.
        this.paused = false;
        this.width = width;
        this.height = height;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, getColorFormat());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, defaultFrameInterval);
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Logger.w(TAG, e);
            return false;
        }
        // The header must be direct and at least 72 bytes for resetHeader; the 4-byte size buffer
        // is big-endian for the network length field.
        headerBuffer = ByteBuffer.allocateDirect(128).order(ByteOrder.LITTLE_ENDIAN);
        sizeBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.BIG_ENDIAN);
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        return true;
    }

    /**
     * Surface-input variant for screen capture; frames arrive through inputSurface, so only output
     * buffers are cached.
     */
    public synchronized boolean initScreenRecord(int width, int height, int bitrate, int frameRate, MediaCodec.Callback callback) {
        Logger.i(TAG, "initScreenRecordCodec  width: " + width + " height " + height + " bitrate  " + bitrate);
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        // A stored level of 10240 (BITRATE_LEVEL_10K) is raised to 51200 for the codec only;
        // this.bitrate keeps 10240, so the adjust ladder still starts from the bottom step.
        if (bitrate == 10240) {
            bitrate = 50 * 1024;
        }
        // Integer division: 10,000,000 / 33333 = 300, so output dequeues wait 300 µs. A second
        // inversion, by setBuffers, would turn 300 back into 33333.
        frameDuration = (10 * 1000 * 1000) / frameDuration;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, defaultFrameInterval);
        // The key is in microseconds, so the encoder resubmits the last surface frame after 10 µs
        // without a new one, which keeps output flowing for a static screen.
        if (DeviceConfig.isRepeatFrameEnabled()) {
            format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 10);
        }
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface must be called between configure and start, which is why it sits
            // here rather than after start.
            if (Build.VERSION.SDK_INT >= 21) {
                inputSurface = codec.createInputSurface();
            }
            Logger.i(TAG, "created input surface: " + inputSurface);
            codec.start();
        } catch (Exception e) {
            Logger.w(TAG, e);
            return false;
        }
        headerBuffer = ByteBuffer.allocateDirect(128).order(ByteOrder.LITTLE_ENDIAN);
        sizeBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.BIG_ENDIAN);
        outputBuffers = codec.getOutputBuffers();
        return true;
    }

    /**
     * Adopts caller-supplied header and size buffers and re-reads the output array; it also
     * inverts frameDuration the same way initScreenRecord does.
     */
    public void setBuffers(ByteBuffer sizeBuffer, ByteBuffer headerBuffer) {
        this.headerBuffer = headerBuffer;
        this.sizeBuffer = sizeBuffer;
        this.outputBuffers = codec.getOutputBuffers();
        this.frameDuration = (10 * 1000 * 1000) / this.frameDuration;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A sync-frame request is only sent below Android M; on M and later this call does nothing.
     */
    public void requestSyncFrame() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        }
    }

    /**
     * Bitrate ladder used by setBitrateLevel and adjustBitrate. The "512K" step is 500*1024 =
     * 512000, and "10K" is 10240.
     */
    private static final int BITRATE_LEVEL_10M = 10 * 1024 * 1024;
    private static final int BITRATE_LEVEL_7M = 7 * 1024 * 1024;
    private static final int BITRATE_LEVEL_4M = 4 * 1024 * 1024;
    private static final int BITRATE_LEVEL_1M = 1024 * 1024;
    private static final int BITRATE_LEVEL_512K = 500 * 1024;
    private static final int BITRATE_LEVEL_100K = 100 * 1024;
    private static final int BITRATE_LEVEL_50K = 50 * 1024;
    private static final int BITRATE_LEVEL_10K = 10 * 1024;

    /**
     * Caps the stored bitrate for a sender level without lowering a value already at or below the
     * cap. For example, LEVEL_3 with 4M stored becomes 1M, while 512K stays. LEVEL_1 and unknown
     * levels leave it as is. Only the field changes; the codec sees the value when adjustBitrate
     * next sends it.
     */
    public void setBitrateLevel(int level) {
        switch (level) {
            case VideoDataSender.LEVEL_1:
                return;
            case VideoDataSender.LEVEL_2:
                if (bitrate == BITRATE_LEVEL_1M || bitrate == BITRATE_LEVEL_512K
                        || bitrate == BITRATE_LEVEL_100K || bitrate == BITRATE_LEVEL_50K
                        || bitrate == BITRATE_LEVEL_10K) {
                    return;
                }
                bitrate = BITRATE_LEVEL_4M;
                break;
            case VideoDataSender.LEVEL_3:
                if (bitrate == BITRATE_LEVEL_512K || bitrate == BITRATE_LEVEL_100K
                        || bitrate == BITRATE_LEVEL_50K || bitrate == BITRATE_LEVEL_10K) {
                    return;
                }
                bitrate = BITRATE_LEVEL_1M;
                break;
            case VideoDataSender.LEVEL_4:
                if (bitrate == BITRATE_LEVEL_100K
                        || bitrate == BITRATE_LEVEL_50K || bitrate == BITRATE_LEVEL_10K) {
                    return;
                }
                bitrate = BITRATE_LEVEL_512K;
                break;
            case VideoDataSender.LEVEL_5:
                bitrate = BITRATE_LEVEL_10K;
                break;
            default:
                break;
        }
        LeLog.i(TAG, "setBitrateLevel " + bitrate);
    }

    public synchronized boolean adjustBitrate(boolean isDecline) {
        boolean success = false;
        // Below M the method returns true at once and neither the field nor the codec changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // Moves one step up or down the ladder; 10M is the ceiling and 10K the floor. success
            // is true only when starting at 10K. A value not on the ladder is left unchanged but
            // is still sent to the codec below.
            switch (bitrate) {
                case BITRATE_LEVEL_10K:
                    success = true;
                    bitrate = isDecline ? BITRATE_LEVEL_10K : BITRATE_LEVEL_50K;
                    break;
                case BITRATE_LEVEL_50K:
                    bitrate = isDecline ? BITRATE_LEVEL_10K : BITRATE_LEVEL_100K;
                    break;
                case BITRATE_LEVEL_100K:
                    bitrate = isDecline ? BITRATE_LEVEL_50K : BITRATE_LEVEL_512K;
                    break;
                case BITRATE_LEVEL_512K:
                    bitrate = isDecline ? BITRATE_LEVEL_100K : BITRATE_LEVEL_1M;
                    break;
                case BITRATE_LEVEL_1M:
                    bitrate = isDecline ? BITRATE_LEVEL_512K : BITRATE_LEVEL_4M;
                    break;
                case BITRATE_LEVEL_4M:
                    bitrate = isDecline ? BITRATE_LEVEL_1M : BITRATE_LEVEL_7M;
                    break;
                case BITRATE_LEVEL_7M:
                    bitrate = isDecline ? BITRATE_LEVEL_4M : BITRATE_LEVEL_10M;
                    break;
                case BITRATE_LEVEL_10M:
                    bitrate = isDecline ? BITRATE_LEVEL_7M : BITRATE_LEVEL_10M;
                    break;
            }
            LeLog.i(TAG, " bitrateAdjust " + bitrate + " isDecline " + isDecline);
            // Pushes the new rate to the running codec without restarting it.
            final Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            codec.setParameters(params);
            return success;
        }
    }

    /**
     * Picks a YUV420 input color format for the byte-buffer path. A null list or no match falls
     * back to COLOR_FormatYUV420SemiPlanar.
     */
    public int getColorFormat() {
        int matchedFormat = 0;
        int[] formats = getSupportedColorFormats();
        if (formats == null) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        // The last supported YUV420 format in the list wins
        for (int i = 0; i < formats.length; i++) {
            Logger.d(TAG, "the support color space is ==>" + formats[i]);
            switch (formats[i]) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                    matchedFormat = formats[i];
                    break;
                default:
                    break;
            }
        }
        // No recognized format leaves matchedFormat at 0, hence the fallback.
        if (matchedFormat <= 0) {
            matchedFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        Logger.d(TAG, "current color space is ==>" + matchedFormat);
        return matchedFormat;
    }

    /**
     * Scans the platform codec list in order and takes the first encoder advertising "video/avc";
     * the outer loop stops as soon as codecInfo is set.
     */
    public int[] getSupportedColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean found = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals("video/avc")) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            codecInfo = info;
        }
        Logger.i(TAG, "found" + codecInfo.getName() + "supporting video/avc");
        return codecInfo.getCapabilitiesForType("video/avc").colorFormats;
    }

    /**
     * volatile so that setPaused from one thread is seen by feedInput running on another.
     */
    private volatile boolean paused;

    /**
     * With conversion off, key frames go out straight from the codec buffer instead of
     * convertBuffer.
     */
    public void setConvertEnabled(boolean enabled) {
        convertEnabled = enabled;
    }

    public void setOutputStream(FileOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Blocks until an input slot is free (timeout -1). Ownership of the slot passes back to the
     * codec on every path, because a slot is queued even when the frame is dropped.
     */
    public void feedInput(byte[] data, int length, long pts) {
        if (paused) {
            return;
        }
        int index = codec.dequeueInputBuffer(-1);
        if (index >= 0) {
            ByteBuffer inputBuffer = inputBuffers[index];
            inputBuffer.clear();
            int capacity = inputBuffer.capacity();
            // A frame larger than the slot is dropped, but the slot is still queued with length 0
            // and the frame's pts, so it isn't leaked.
            if (capacity < length) {
                codec.queueInputBuffer(index, 0, 0, pts, 0);
            } else {
                inputBuffer.put(data, 0, length);
                codec.queueInputBuffer(index, 0, length, pts, 0);
            }
        }
    }

    /**
     * Same timeout as readOutput; the result is a buffer index or a MediaCodec INFO_* code.
     */
    public synchronized int dequeueOutput() {
        return codec.dequeueOutputBuffer(bufferInfo, frameDuration);
    }

    public synchronized void refreshOutputBuffers() {
        outputBuffers = codec.getOutputBuffers();
    }

    /**
     * Uses the API 21 per-index accessor, which does not depend on the cached outputBuffers array.
     */
    public synchronized ByteBuffer getOutputBuffer(int result) {
        return codec.getOutputBuffer(result);
    }

    public void flush() {
        codec.flush();
    }

    /**
     * Returns INFO_OUTPUT_FORMAT_CHANGED after writing the config into configBuffers, processOutput's
     * result for a frame, or other codec codes unchanged. The cached outputBuffers array is used,
     * so after INFO_OUTPUT_BUFFERS_CHANGED the caller must call refreshOutputBuffers.
     */
    public synchronized int readOutput(ByteBuffer buffers[], ByteBuffer configBuffers[]) {
        // frameDuration is the timeout in microseconds, for example 300 after initScreenRecord.
        int result = codec.dequeueOutputBuffer(bufferInfo, frameDuration);
        if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            writeCodecConfig(configBuffers, codec.getOutputFormat());
        } else if (result >= 0) {
            result = processOutput(buffers, outputBuffers[result], result, bufferInfo);
        }
        return result;
    }

    /**
     * Frames one encoded buffer into three parts: buffers[0] is the header, buffers[1] the payload
     * length, buffers[2] the payload without its 4-byte start code. Returns the codec index on
     * success, or EMPTY_FRAME/INVALID_FRAME after releasing the buffer itself. For a valid index
     * the caller must release it later, for example with releaseOutputBuffer.
     */
    public synchronized int processOutput(ByteBuffer buffers[], ByteBuffer outputBuffer, int result, MediaCodec.BufferInfo bufferInfo) {
        if (result >= 0) {
            this.outputBuffer = outputBuffer;
            // NAL unit type of the first unit after the 4-byte start code
            byte sampleType = (byte) (this.outputBuffer.get(4) & 0xf);
            // An SPS-led buffer carries the config ahead of the picture. The reads below skip as
            // many bytes as csd-0 and csd-1 hold, so what remains is the frame.
            if (sampleType == 7) {
                MediaFormat mediaFormat = codec.getOutputFormat();
                ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
                byte[] csd0Bytes = new byte[csd0.remaining()];
                ByteBuffer csd1 = mediaFormat.getByteBuffer("csd-1");
                byte[] csd1Bytes = new byte[csd1.capacity()];
                Logger.d("packetFrame", "sps.length ---> " + csd0Bytes.length + "  ---> pps.length " + csd1Bytes.length + "   " + outputBuffer.remaining()
                        + "-- BufferInfo " + bufferInfo.size + " ");
                this.outputBuffer.get(csd0Bytes);
                this.outputBuffer.get(csd1Bytes);
                // SPS/PPS with nothing after them yields no frame, so the buffer goes back to the
                // codec at once.
                if (this.outputBuffer.remaining() == 0) {
                    codec.releaseOutputBuffer(result, false);
                    this.outputBuffer.clear();
                    return EMPTY_FRAME;
                }
                // The remainder is copied into a fresh direct buffer, and bufferInfo is rewritten
                // to offset 0 with the new size. The frame is then handled as a key frame
                // (sampleType 5), so conversion applies.
                try {
                    byte[] content = new byte[this.outputBuffer.remaining()];
                    this.outputBuffer.get(content);
                    this.outputBuffer.clear();
                    this.outputBuffer = ByteBuffer.allocateDirect(content.length);
                    this.outputBuffer.put(content);
                    this.outputBuffer.rewind();
                    bufferInfo.set(0, this.outputBuffer.remaining(), bufferInfo.presentationTimeUs,
                            bufferInfo.flags);
                    sampleType = 5;
                } catch (Exception e) {
                    Logger.w(TAG, e);
                }
            }
            // Dumps bufferInfo.size bytes from the current position, then rewinds so the framing
            // below starts at byte 0 again.
            if (outputStream != null) {
                try {
                    byte[] b = new byte[bufferInfo.size];
                    this.outputBuffer.get(b);
                    Logger.d(TAG, "start writ" + this.bufferInfo.size);
                    outputStream.write(b, 0, b.length);
                    outputStream.flush();
                    this.outputBuffer.rewind();
                } catch (IOException e) {
                    Logger.w(TAG, e);
                }
            }
            // Header layout: int size, short 0 (frame marker; config uses 1), short 0x106, 8-byte
            // timestamp from offset 8, then width and height as floats. That is 24 bytes, and the
            // other bytes up to 128 are left as they were.
            this.headerBuffer.position(0);
            this.headerBuffer.putInt(bufferInfo.size);
            this.headerBuffer.putShort((short) 0);
            this.headerBuffer.putShort((short) 0x106);
            timestamp = System.nanoTime() / 1000;
            writeTimestamp(timestamp);
            this.headerBuffer.putFloat(width);
            this.headerBuffer.putFloat(height);
            this.headerBuffer.position(0);
            // The whole 128-byte header is sent, not just the 24 bytes written.
            this.headerBuffer.limit(this.headerBuffer.capacity());
            ByteOrder order = this.outputBuffer.order();
            this.outputBuffer.order(ByteOrder.BIG_ENDIAN);
            // The first four bytes must be the big-endian start code 00 00 00 01; anything else is
            // released and reported as INVALID_FRAME. The getInt also moves the position past the
            // start code.
            if (this.outputBuffer.getInt() != 1) {
                this.outputBuffer.clear();
                codec.releaseOutputBuffer(result, false);
                return INVALID_FRAME;
            }
            // Limits the payload to the codec's valid bytes, so buffers[2] spans position 4 to
            // offset+size.
            this.outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            this.outputBuffer.order(order);
            this.sizeBuffer.clear();
            // 4 + (size - 8) = size - 4, the payload length after the start code. For example,
            // size 1000 gives 996. clear() resets position to 0 so the int can be read.
            this.sizeBuffer.putInt(4 + (bufferInfo.size - 8));
            this.sizeBuffer.clear();
            buffers[0] = this.headerBuffer;
            buffers[1] = this.sizeBuffer;
            // When conversion is on, key frames (type 5) go out through convertBuffer.
            if (sampleType == 5 && convertEnabled) {
                if (convertBuffer == null) {
                    // 0x300000 bytes = 3 MiB, allocated once and shared by later key frames in
                    // both framing paths.
                    convertBuffer = ByteBuffer.allocate(0x300000);
                    convertArray = new byte[0x300000];
                }
                int size = bufferInfo.size;
                // Skips the start code, so convertArray[0] is the NAL header byte and size-4 bytes
                // are copied.
                this.outputBuffer.position(4);
                this.outputBuffer.get(convertArray, 0, size - 4);
                int start = 1;
                // A multiple of 16 covering about half of the bytes after the NAL header. For
                // example, size 1005 gives 16 * (1000 / 32) = 16 * 31 = 496 transformed bytes,
                // starting at index 1.
                int cipherLength = (16 * ((size - 5) / 32));
                // Transforms the key frame payload in place, skipping the NAL header byte
                FrameCipher.update(convertArray, start, cipherLength, convertArray, start);
                convertBuffer.clear();
                convertBuffer.put(convertArray, 0, size - 4);
                convertBuffer.flip();
                buffers[2] = convertBuffer;
                return result;
            }
            // Non-key frames, or any frame when conversion is off, go out straight from the codec
            // buffer.
            buffers[2] = this.outputBuffer;
        }
        return result;
    }

    public void onFormatChanged(ByteBuffer buffers[], String magicString) {
    }

    /**
     * Builds a session info packet: buffers[0] holds HTTP-style headers carrying magicString as
     * the session id and the plist length, and buffers[1] holds a binary property list from
     * buildInfoDictionary.
     */
    public synchronized void buildPlistPacket(ByteBuffer buffers[], String magicString) {
        byte[] plistBytes;
        try {
            plistBytes = BinaryPropertyListWriter.writeToArray(buildInfoDictionary(""));
        } catch (IOException e) {
            Logger.error(TAG, e);
            return;
        }
        String httpHeaders = new ConnectRequestBuilder().stream().contentType("application/octet-stream")
                .setSessionId(magicString).userAgent("AirPlay/150.33").contentLength(plistBytes.length + "").build(true);

        // The header buffer is sized by the string's char count and then filled with getBytes(),
        // so the header text must be one byte per char.
        buffers[0] = ByteBuffer.allocate(httpHeaders.length());
        buffers[0].put(httpHeaders.getBytes());
        buffers[0].position(0);

        buffers[1] = ByteBuffer.allocate(plistBytes.length);
        buffers[1].put(plistBytes);
        buffers[1].position(0);
        String plistText = new String(plistBytes, 0, plistBytes.length);
        LeLog.i(TAG, "sarrayOfByte1=" + plistText);
    }


    /**
     * Emits the codec config as one packet: buffers[0] is the 128-byte header with marker 1, and
     * buffers[1] is an avcC-style record. IOException is logged and leaves buffers unset.
     */
    public synchronized void writeCodecConfig(ByteBuffer buffers[], MediaFormat mediaFormat) {
        // Rewrites the full 72-byte header layout first, so the extra fields sent with this packet
        // and later frames hold known values.
        resetHeader();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
            byte[] csd0Bytes = new byte[csd0.remaining()];

            // duplicate() leaves csd0's own position untouched, so the dump branch below can still
            // read it from the start.
            csd0.duplicate().get(csd0Bytes, 0, csd0Bytes.length);

            ByteBuffer csd1 = mediaFormat.getByteBuffer("csd-1");
            byte[] csd1Bytes = new byte[csd1.capacity()];

            csd1.duplicate().get(csd1Bytes, 0, csd1Bytes.length);

            if (outputStream != null) {
                Logger.d(TAG, "start set sps  " + csd0.capacity());
                byte[] sps = new byte[csd0.capacity()];
                csd0.get(sps, 0, sps.length);
                Logger.d(TAG, "start set pps  " + csd1.capacity());
                byte[] pps = new byte[csd1.capacity()];
                csd1.get(pps);
                try {
                    outputStream.write(sps);
                    outputStream.write(pps);
                } catch (IOException e) {
                    Logger.w(TAG, e);
                }
            }

            // avcC-style configuration record built from SPS and PPS without start codes
            dos.write(1);
            // Assuming csd-0 starts with a 4-byte start code, bytes 5-7 are the SPS profile,
            // compatibility and level bytes that follow the NAL header at index 4.
            dos.write(csd0Bytes[5]);
            dos.write(csd0Bytes[6]);
            dos.write(csd0Bytes[7]);
            // 0xFF sets the reserved bits and a 4-byte NAL length size; 0xE1 sets the reserved
            // bits and a count of one SPS.
            dos.write(255);
            dos.write(225);
            // Each parameter set is written as a 16-bit length plus its bytes without the start
            // code. For example, a 24-byte csd-0 gives length 20.
            int length = csd0Bytes.length - 4;
            dos.writeShort(length);
            dos.write(csd0Bytes, 4, length);
            dos.write(1);
            length = csd1Bytes.length - 4;
            dos.writeShort(length);
            dos.write(csd1Bytes, 4, length);
            dos.flush();

            byte[] configBytes = bos.toByteArray();

            // Same header fields as a frame, except the short at offset 4 is 1 to mark config.
            headerBuffer.position(0);
            headerBuffer.putInt(configBytes.length);
            headerBuffer.putShort((short) 1);
            headerBuffer.putShort((short) 0x106);
            timestamp = System.nanoTime() / 1000;
            writeTimestamp(timestamp);
            headerBuffer.putFloat(width);
            headerBuffer.putFloat(height);
            headerBuffer.position(0);
            headerBuffer.limit(headerBuffer.capacity());
            buffers[0] = headerBuffer;

            buffers[1] = ByteBuffer.allocate(configBytes.length);
            buffers[1].put(configBytes);
            buffers[1].position(0);
        } catch (IOException e) {
            Logger.w(TAG, e);
        }
    }

    /**
     * Running packet counter for the second framing; processOutputAnnexB resets it to 0 once it
     * passes 2048.
     */
    private int frameCount = 0;

    /**
     * Alternate framing: buffers[0] is the header from writeHeader, buffers[1] the payload,
     * buffers[2] sizeBuffer. Unlike processOutput, the payload keeps its start code unless it goes
     * through convertBuffer. SPS-led buffers are dropped here with EMPTY_FRAME.
     */
    public synchronized int processOutputAnnexB(ByteBuffer buffers[], ByteBuffer outputBuffer, int result, MediaCodec.BufferInfo bufferInfo) {
        if (result >= 0) {
            this.outputBuffer = outputBuffer;
            // NAL unit type of the first unit after the 4-byte start code
            byte sampleType = (byte) (this.outputBuffer.get(4) & 0xf);
            if (sampleType == 7) {
                this.outputBuffer.clear();
                codec.releaseOutputBuffer(result, false);
                return EMPTY_FRAME;
            }
            if (outputStream != null) {
                byte[] b = new byte[this.bufferInfo.size];
                this.outputBuffer.get(b);
                try {
                    Log.i(TAG, "start write" + this.bufferInfo.size);
                    outputStream.write(b, 0, b.length);
                    outputStream.flush();
                    this.outputBuffer.rewind();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
            // Keeps the counter in 0..2049 so frameCount + size stays small.
            if (frameCount > 2048) {
                frameCount = 0;
            }
            // For example, frameCount 10 and size 1000 give bufferSize 1010; writeHeader then
            // stores 1006 in the header and 1016 in sizeBuffer.
            int bufferSize = frameCount + bufferInfo.size;
            writeHeader(bufferInfo.size, bufferSize, sampleType);
            ByteOrder order = this.outputBuffer.order();
            this.outputBuffer.order(ByteOrder.BIG_ENDIAN);
            if (this.outputBuffer.getInt() != 1) {
                this.outputBuffer.clear();
                codec.releaseOutputBuffer(result, false);
                return INVALID_FRAME;
            }
            this.outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            this.outputBuffer.order(order);
            buffers[0] = this.headerBuffer;
            // The start-code check moved the position to 4; rewinding puts the start code back
            // into the payload.
            this.outputBuffer.rewind();
            if (sampleType == 5 && convertEnabled) {
                if (convertBuffer == null) {
                    int capacity = 3 * 1024 * 1024;
                    convertBuffer = ByteBuffer.allocate(capacity);
                    convertArray = new byte[capacity];
                }
                int size = bufferInfo.size;
                // Same key-frame transform as processOutput; the converted copy starts after the
                // start code.
                this.outputBuffer.position(4);
                this.outputBuffer.get(convertArray, 0, size - 4);
                int start = 1;
                int cipherLength = (16 * ((size - 5) / 32));
                // Transforms the key frame payload in place, skipping the NAL header byte
                FrameCipher.update(convertArray, start, cipherLength, convertArray, start);
                convertBuffer.clear();
                convertBuffer.put(convertArray, 0, size - 4);
                convertBuffer.flip();
                buffers[1] = convertBuffer;
            } else {
                buffers[1] = this.outputBuffer;
            }
            buffers[2] = this.sizeBuffer;
            frameCount++;
        }
        return result;
    }

    /**
     * Config for the second framing: it sends csd-0 and csd-1 back to back, start codes included,
     * as sample type 0x64, and consumes one frameCount value like a frame.
     */
    public synchronized void writeCodecConfigCompat(ByteBuffer buffers[], MediaFormat mediaFormat) {
        try {
            ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0");
            byte[] csd0Bytes = new byte[csd0.remaining()];
            csd0.duplicate().get(csd0Bytes, 0, csd0Bytes.length);
            ByteBuffer csd1 = mediaFormat.getByteBuffer("csd-1");
            byte[] csd1Bytes = new byte[csd1.capacity()];
            csd1.duplicate().get(csd1Bytes, 0, csd1Bytes.length);
            // Sized by capacities and filled from the original buffers' current positions; this
            // reads csd0 and csd1 themselves, not the duplicates.
            ByteBuffer out = ByteBuffer.allocate(csd0.capacity() + csd1.capacity());
            Log.i(TAG, "start set sps  " + csd0.capacity());
            byte[] sps = new byte[csd0.capacity()];
            csd0.get(sps, 0, sps.length);
            Log.i(TAG, "start set pps  " + csd1.capacity());
            byte[] pps = new byte[csd1.capacity()];
            csd1.get(pps);
            out.put(sps);
            out.put(pps);
            out.rewind();
            if (outputStream != null) {
                byte[] b = new byte[out.remaining()];
                try {
                    out.get(b);
                    outputStream.write(b);
                    out.rewind();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
            writeHeader(out.remaining(), frameCount + out.remaining(), (short) 0x64);
            buffers[0] = headerBuffer;
            buffers[1] = out;
            buffers[2] = sizeBuffer;
            frameCount++;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Fixed-content dictionary: latency, session id and version values, plus two arrays of entries
     * that each carry only a "name".
     */
    private NSDictionary buildInfoDictionary(String deviceId) {
        NSDictionary rootDict = new NSDictionary();

        rootDict.put("deviceId", "");

        rootDict.put("latencyMs", 90L);
        rootDict.put("sessionID", 12345678L);
        rootDict.put("version", "150.33");

        NSDictionary[] fpsInfo = {buildNamedEntry("SubS"),
                buildNamedEntry("B4En"),
                buildNamedEntry("EnDp"),
                buildNamedEntry("IdEn"),
                buildNamedEntry("IdDp"),
                buildNamedEntry("EQDp"),
                buildNamedEntry("QueF"),
                buildNamedEntry("Sent")
        };
        rootDict.put("fpsInfo", new NSArray(fpsInfo));

        NSDictionary[] timeInfo = {buildNamedEntry("SubSu"),
                buildNamedEntry("BePxT"),
                buildNamedEntry("AfPxT"),
                buildNamedEntry("BefEn"),
                buildNamedEntry("EmEnc"),
                buildNamedEntry("QueFr"),
                buildNamedEntry("SndFr")
        };
        rootDict.put("timestampInfo", new NSArray(timeInfo));

        return rootDict;
    }

    private NSDictionary buildNamedEntry(String key) {
        NSDictionary namedEntry = new NSDictionary();
        namedEntry.put("name", key);
        return namedEntry;
    }

    /**
     * Header for the second framing: short 0xff, short sample type, int sampleSize + 6, int
     * frameCount, then the 8-byte timestamp. sizeBuffer gets 0xff and bufferSize + 6. Both are
     * rewound so they read from position 0.
     */
    private void writeHeader(int sampleSize, int bufferSize, short sampleType) {
        headerBuffer.position(0);
        headerBuffer.putShort((short) 0xff);
        headerBuffer.putShort(sampleType);
        headerBuffer.putInt(sampleSize + 6);
        headerBuffer.putInt(frameCount);
        timestamp = System.nanoTime() / 1000;
        writeTimestamp(timestamp);
        headerBuffer.rewind();
        sizeBuffer.position(0);
        sizeBuffer.putShort((short) 0xff);
        sizeBuffer.putInt(bufferSize + 6);
        sizeBuffer.rewind();
    }

    /**
     * Releases only when a frame has been framed at least once (outputBuffer set), using the codec
     * passed in rather than the field.
     */
    public synchronized void releaseBuffer(MediaCodec codec, int result) {
        if (outputBuffer != null) {
            outputBuffer.clear();
            codec.releaseOutputBuffer(result, false);
        }
    }

    /**
     * Same as releaseBuffer but with this instance's codec. The index must be one returned by
     * readOutput or dequeueOutput and not yet released.
     */
    public synchronized void releaseOutputBuffer(int result) {
        if (outputBuffer != null) {
            outputBuffer.clear();
            codec.releaseOutputBuffer(result, false);
        }
    }

    /**
     * Fills the first 72 bytes of the header: size 0, short 0, short 4, zero timestamps and ints,
     * then width/height, 0/0 and width/height again as floats. Later frame headers overwrite only
     * the first 24 bytes.
     */
    public void resetHeader() {
        headerBuffer.position(0);
        headerBuffer.putInt(0);
        headerBuffer.putShort((short) 0);
        headerBuffer.putShort((short) 4);
        headerBuffer.putLong(0);
        headerBuffer.putLong(0);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
        headerBuffer.putFloat(width);
        headerBuffer.putFloat(height);
        headerBuffer.putFloat(0.0f);
        headerBuffer.putFloat(0.0f);
        headerBuffer.putFloat(width);
        headerBuffer.putFloat(height);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
    }

    // Writes the microsecond timestamp as a fixed-point seconds/fraction pair
    public void writeTimestamp(long timestampUs) {
        // Callers must have written exactly 8 bytes first, as processOutput and writeCodecConfig
        // do; the assert is only checked when assertions are enabled.
        assert headerBuffer.position() == 8;
        long seconds = timestampUs / 1000 / 1000;
        long fractions = timestampUs % 1000000;
        // 4294.967296 is 2^32 / 1,000,000, so microseconds scale to a 32-bit binary fraction. For
        // example, 1,500,000 µs gives seconds 1 and fraction 500000 * 4294.967296 = 2147483648
        // (0x80000000).
        double fractionPerMicrosecond = 4294.967296;
        long fixedPoint = (long) (fractionPerMicrosecond * fractions);
        long bits32 = 0xffffffff;
        long validFixedPoint = fixedPoint & bits32;
        long ntpTimestamp = (seconds << 32) | validFixedPoint;
        // The (int) cast keeps the low 32 bits, so the fraction is written first and the whole
        // seconds second, both little-endian.
        headerBuffer.putInt((int) ntpTimestamp);
        headerBuffer.putInt((int) seconds);
    }

    /**
     * Closes the dump stream, releases the input surface, then stops and releases the codec. Each
     * step's exception is logged so the later steps still run, and codec becomes null, so a second
     * call skips the codec.
     */
    public synchronized void releaseEncoder() {
        Logger.i(TAG, "releaseEncoder");
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                LeLog.w(TAG, e);
            }
        }
        try {
            if (inputSurface != null) {
                inputSurface.release();
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
            codec = null;
        }
    }

    /**
     * Drops all reusable buffers and bufferInfo, then releases the encoder. After this the
     * instance needs a new constructor call to encode again, since bufferInfo is never recreated.
     */
    public synchronized void stop() {
        try {
            LeLog.i(TAG, "h264endocer stopTask ");
            convertArray = null;
            bufferInfo = null;
            if (convertBuffer != null) {
                convertBuffer.clear();
                convertBuffer = null;
            }
            if (headerBuffer != null) {
                headerBuffer.clear();
                headerBuffer = null;
            }
            if (sizeBuffer != null) {
                sizeBuffer.clear();
                sizeBuffer = null;
            }
            inputBuffers = null;
            outputBuffers = null;
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        releaseEncoder();
    }
}
