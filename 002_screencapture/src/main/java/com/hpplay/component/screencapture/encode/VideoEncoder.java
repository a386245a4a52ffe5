/*
 * Wraps an Android MediaCodec video encoder that reads its input from a Surface. For the "RGB"
 * type it uses an ImageReader surface instead, whose frames go to an ImageListener. initEncoder
 * configures and starts the codec, and if the first setup throws it retries once at 30 fps without
 * the repeat-frame and profile keys. Callers draw into inputSurface and drain output through
 * dequeueOutputBuffer, handleOutputBuffer and releaseOutputBuffer, or through a
 * MediaCodec.Callback passed at init. handleOutputBuffer strips codec-config parameter sets that
 * arrive in front of frame data and moves the rest into configBuffer. mimeType is static, so every
 * instance and the static codec-query helpers share the type set last.
 */
package com.hpplay.component.screencapture.encode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.hpplay.component.common.utils.CLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频编码器
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoEncoder {
    private static final String TAG = "CodecUtils";
    public static final int RESULT_ERROR = -10000;
    public static final int RESULT_SKIP = -10001;
    public static final int RESULT_SUCCESS = 10000;
    /**
     * Static and overwritten by each initEncoder call; getColorFormats and handleOutputBuffer both
     * branch on it.
     */
    public static String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int REPEAT_FRAME_DELAY_US = 100000;
    private static final String FRAME_RATE_KEY = "max-fps-to-encoder";

    /**
     * Starts as 1000000 / 30 = 33333 µs, one frame at 30 fps.
     */
    public long frameIntervalUs = 1000000l / 30;
    public int bitrate;
    public int width;
    public int height;
    public byte[] frameBytes;
    public ByteBuffer cachedBuffer;
    public Surface inputSurface;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public MediaCodec codec = null;
    public ByteBuffer[] outputBuffers;
    public ByteBuffer[] inputBuffers;
    public FileOutputStream outputStream;
    /**
     * Holds frame data left over after parameter sets were cut from the front of an output buffer;
     * read through getConfigBuffer.
     */
    public ByteBuffer configBuffer;
    /**
     * NAL type of the last buffer handled, or a type forced by the config paths; read through
     * getNalType.
     */
    private byte nalType;
    private ImageReader imageReader;
    private ImageListener listener;
    private int frameRate;
    private boolean encoding = false;

    public synchronized int initEncoder(int width, int height, int bitrate, int frameRate, int fInterval, String encodeType, boolean forceFrameRate, MediaCodec.Callback codecCallback) throws Exception {
        this.bitrate = bitrate;
        CLog.i(TAG, "initScreenCaptrueCodec  width: " + width + " height " +
                height + " bitrate  " + this.bitrate + " fInterval " + fInterval + " encodeType " + encodeType + "  " + frameRate);
        // With the default 33333 this gives 10,000,000 / 33333 = 300, the timeout in µs that
        // dequeueOutputBuffer later uses; the result depends on the previous value, so a second
        // call on the same object gives 10,000,000 / 300 = 33333.
        frameIntervalUs = (1000 * 1000 * 10) / frameIntervalUs;
        mimeType = encodeType;
        this.width = width;
        this.height = height;
        // RGB capture builds no codec, only an ImageReader whose surface becomes inputSurface, and
        // returns the requested frame rate unchanged.
        if (mimeType.equals("RGB")) {

            initImageReader(width, height);
            return frameRate;
        }
        try {
            this.frameRate = frameRate;
            configureCodec(width, height, bitrate, this.frameRate, fInterval, forceFrameRate,true,codecCallback);
        } catch (Exception e) {
            CLog.w(TAG, " encode retry +\r\n\r\n" + CLog.getExceptionStr(e));
            this.frameRate = 30;
            configureCodec(width, height, bitrate, this.frameRate, fInterval, forceFrameRate, false,codecCallback);
        }
        // The output buffer array is cached only in synchronous mode, where no callback was given.
        if(codecCallback == null) {
            outputBuffers = codec.getOutputBuffers();
        }
        return this.frameRate;
    }



    private void configureCodec(int width, int height, int bitrate, int frameRate, int fInterval, boolean forceFrameRate, boolean repeat, MediaCodec.Callback codecCallback) throws Exception{
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        // Surface color format because input arrives through createInputSurface, not through input
        // byte buffers.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, fInterval);
        // Without forceFrameRate, this key caps how often surface frames are passed into the
        // encoder, at frameRate per second.
        if (!forceFrameRate) {
            mediaFormat.setFloat(FRAME_RATE_KEY, frameRate);
        }
        if(repeat) {
            // The encoder resubmits the last frame if none reaches the surface within
            // REPEAT_FRAME_DELAY_US (100 ms), so a still screen keeps producing output.
            mediaFormat.setLong("repeat-previous-frame-after",REPEAT_FRAME_DELAY_US);
            // On Android P and later, the first attempt also asks for AVC High profile, level 3.2;
            // the fallback attempt sets neither.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
            }
        }
        try {
            codec = MediaCodec.createEncoderByType(mimeType);
            String codecName = codec.getName();
            // The codec name is checked before configure because vendor keys only take effect if
            // they are in the format when it is configured.
            if (codecName != null) {
                if (codecName.equalsIgnoreCase("OMX.qcom.video.encoder.avc")) {
                    // Qualcomm vendor low-latency mode
                    mediaFormat.setInteger("vendor.qti-ext-enc-low-latency.enable", 1);
                    mediaFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-i-enable", 1);
                    mediaFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-p-enable", 1);
                    mediaFormat.setInteger("vendor.qti-ext-enc-initial-qp.qp-b-enable", 0);
                } else if (codecName.equalsIgnoreCase("OMX.qcom.video.encoder.hevc")) {
                }
            }
            // configure must come before createInputSurface, and the surface must exist before
            // start.
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.LOLLIPOP)) {
                this.inputSurface = codec.createInputSurface();
            }
            if(codecCallback != null){
                codec.setCallback(codecCallback);
            }
            CLog.d(TAG, "created input surface: " + this.inputSurface);
            codec.start();
            // Gates setBitrate; releaseCodec clears it.
            encoding = true;
        }catch (Exception e){
            CLog.w(TAG, e);
            // Rethrown so initEncoder can run its fallback attempt.
            throw e;
        }
    }

    @SuppressLint("WrongConstant")
    public void initImageReader(int width, int height) {
        // The reader holds at most two images at a time; RGBA_8888 matches the four bytes per
        // pixel that ImageListener copies. A null handler makes the listener run on the calling
        // thread's looper.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (listener != null) {
                    listener.processImage(reader);
                } else {

                    if (reader != null) {
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            image.close();
                        }
                    }
                }

            }
        }, null);

        // The same inputSurface field serves both the codec path and the RGB path.
        inputSurface = imageReader.getSurface();
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    public void setBitrate(int bitrate) {
        // Example: a bitrate of 2,097,152 logs as 2048 kb.
        CLog.i(TAG, "change the birate " + bitrate + "  current  " + this.bitrate + " kb " + (bitrate / 1024));
        try {
            // Applied live only while the codec is running and the value differs; if setParameters
            // throws, the stored bitrate stays unchanged.
            if (codec != null && encoding) {
                if (this.bitrate != bitrate) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                    codec.setParameters(params);
                    this.bitrate = bitrate;
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    public void requestSyncFrame() {
        try {
            // Asks the encoder to make its next output a key frame, on API 23 and later only; with
            // no codec, such as in RGB mode, the call throws and is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                codec.setParameters(params);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Scans every color format the chosen encoder reports and keeps the last one of the five
     * YUV420 kinds listed. It falls back to YUV420SemiPlanar when there is no matching encoder or
     * no listed format.
     */
    public static int getColorSpace() {
        int colorFormat = 0;

        int colorSpace = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        int[] colorFormats = getColorFormats();
        if (colorFormats == null) {

            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        for (int i = 0; i < colorFormats.length; i++) {
            CLog.i(TAG, "the support color space is ==>" + colorFormats[i]);
            switch (colorFormats[i]) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar: {
                    colorFormat = colorFormats[i];
                    // This break leaves the switch, not the loop, so later matches overwrite
                    // earlier ones.
                    break;
                }
            }
        }

        if (colorFormat > 0) {
            colorSpace = colorFormat;
        }
        CLog.i(TAG, "current color space is ==>" + colorSpace);
        return colorSpace;
    }


    /**
     * Picks the last encoder in the codec list whose supported types include mimeType exactly, and
     * returns its color formats, or null if none matches.
     */
    public static int[] getColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        //Find the last encoder for the MIME type
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                boolean match = false;
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length && !match; j++) {

                    if (types[j].equals(mimeType)) {
                        match = true;
                        CLog.d(TAG, " codec   " + types[j]);
                        break;
                    }
                }

                if (match) {
                    codecInfo = info;
                }
            }
        }
        if (codecInfo != null) {
            CLog.d(TAG, "found " + codecInfo.getName());
            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);
            return codecCapabilities.colorFormats;
        }
        return null;//Failure
    }

    /**
     * Matches by substring, so "hevc" is found in "video/hevc"; returns on the first encoder that
     * matches.
     */
    public static boolean supportsType(String type) {
        int numCodecs = MediaCodecList.getCodecCount();
        //Find an encoder for the MIME type
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                boolean match = false;
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length && !match; j++) {
                    CLog.d(TAG, " codec   " + types[j]);
                    if (types[j].contains(type)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void setOutputStream(FileOutputStream outputStream) {


        this.outputStream = outputStream;
    }

    /**
     * Reads from inputBuffers, which initEncoder never sets, so the caller must fill that array
     * first. It waits without limit for a free input slot.
     */
    public void queueInputFrame(byte[] frameBytes, int frameSize, long pts) {
        int inputBufIndex = codec.dequeueInputBuffer(-1);
        if (inputBufIndex >= 0) {
            final ByteBuffer buffer = inputBuffers[inputBufIndex];
            buffer.clear();
            // A frame larger than the slot is dropped: the slot goes back empty with the same pts,
            // so the codec does not lose it.
            if(buffer.capacity() < frameSize){
                codec.queueInputBuffer(inputBufIndex, 0, 0, pts, 0);
                return;
            }
            buffer.put(frameBytes, 0, frameSize);
            codec.queueInputBuffer(inputBufIndex, 0, frameSize, pts, 0);
        }
    }

    /**
     * Waits up to frameIntervalUs µs; returns a buffer index, or a negative MediaCodec info code
     * such as a timeout.
     */
    public synchronized int dequeueOutputBuffer() {
        return codec.dequeueOutputBuffer(bufferInfo, frameIntervalUs);

    }

    public synchronized void refreshOutputBuffers() {
        outputBuffers = codec.getOutputBuffers();
    }

    public synchronized ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }

    public void flush() {

        codec.flush();
    }

    public byte getNalType() {
        return nalType;
    }

    /**
     * For AVC, a buffer whose type is 7 starts with parameter sets whose sizes come from csd-0 and
     * csd-1; those bytes are read past and the rest is copied to configBuffer. Example: sps 14,
     * pps 4 and 5000 bytes left put 4982 bytes in configBuffer, with nalType forced to 5 and
     * RESULT_SUCCESS. Any other type returns outIndex, and the caller reads the buffer itself.
     */
    public synchronized int handleOutputBuffer(ByteBuffer outputBuffer, int outIndex, MediaCodec.BufferInfo bufferInfo) {
        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            return handleHevcOutput(outputBuffer, outIndex, bufferInfo);
        }
        if (outIndex >= 0) {
            nalType = outputBuffer.get(4);
            nalType = (byte) (nalType & 0x0F);
            if (nalType == 7) {
                //  sps
                MediaFormat format = codec.getOutputFormat();
                byte[] sps = new byte[format.getByteBuffer("csd-0").remaining()];
                byte[] pps = new byte[format.getByteBuffer("csd-1").remaining()];
                // If the csd sizes exceed what is left, pps shrinks to fit: sps 14, pps 4 and 16
                // left give pps 2, which empties the buffer and leads to RESULT_SKIP.
                if ((sps.length + pps.length) > outputBuffer.remaining()) {
                    pps = new byte[outputBuffer.remaining() - sps.length];
                }
                CLog.i("packetFrame", "sps.length ---> " + sps.length + "  ---> pps.length " + pps.length + "   " + outputBuffer.remaining() + "-- BufferInfo " + bufferInfo.size + " ");
                outputBuffer.get(sps);
                outputBuffer.get(pps);
                if (outputBuffer.remaining() == 0) {
                    // Buffer held only sps and pps
                    codec.releaseOutputBuffer(outIndex, false);
                    outputBuffer.clear();
                    return RESULT_SKIP;
                }
                try {

                    byte[] frameBytes = new byte[outputBuffer.remaining()];
                    outputBuffer.get(frameBytes);
                    outputBuffer.clear();

                    configBuffer = ByteBuffer.allocateDirect(frameBytes.length);
                    configBuffer.put(frameBytes);
                    configBuffer.rewind();
                    CLog.i("packetFrame", "convert size " + outputBuffer.remaining() + " " + bufferInfo.flags);
                    // This rewrites the caller's BufferInfo, not the field, so its size now
                    // describes configBuffer; the codec buffer is not released on this path.
                    bufferInfo.set(0, configBuffer.remaining(), bufferInfo.presentationTimeUs, bufferInfo.flags);
                    nalType = 5;
                    return RESULT_SUCCESS;
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
            }

            // Dumps this.bufferInfo.size bytes, taken from the field, not the parameter, to the
            // stream, then rewinds so the caller can read the buffer again.
            if (outputStream != null) {
                byte[] outData = new byte[this.bufferInfo.size];
                outputBuffer.get(outData);
                try {
                    CLog.i(TAG, "start writ" + this.bufferInfo.size);
                    outputStream.write(outData, 0, outData.length);
                    outputStream.flush();
                    outputBuffer.rewind();
                } catch (IOException e) {
                    CLog.w(TAG, e);
                }
            }
        }
        return outIndex;
    }


    /**
     * For HEVC, the type is bits 1 to 6 of byte 4: 0x40 gives (0x40 & 0x7e) >> 1 = 32. csd-0 holds
     * all the parameter sets together, so one read skips them, and the remainder is reported with
     * type 19.
     */
    public synchronized int handleHevcOutput(ByteBuffer outputBuffer, int outIndex, MediaCodec.BufferInfo bufferInfo) {

        if (outIndex >= 0) {
            nalType = outputBuffer.get(4);
            nalType = (byte) ((nalType & 0x7e) >> 1);
            if (nalType == 32) {
                //  vps/sps/pps
                MediaFormat format = codec.getOutputFormat();
                byte[] sps = new byte[format.getByteBuffer("csd-0").remaining()];
                CLog.i("packetFrame", "sps.length ---> " + sps.length + "  ---> pps.length    " + outputBuffer.remaining() + "-- BufferInfo ---" + bufferInfo.size + " ");
                outputBuffer.get(sps);
                if (outputBuffer.remaining() == 0) {
                    // Buffer held only the parameter sets
                    codec.releaseOutputBuffer(outIndex, false);
                    outputBuffer.clear();
                    return RESULT_SKIP;
                }
                try {
                    byte[] frameBytes = new byte[outputBuffer.remaining()];
                    outputBuffer.get(frameBytes);
                    outputBuffer.clear();

                    configBuffer = ByteBuffer.allocateDirect(frameBytes.length);
                    configBuffer.put(frameBytes);
                    configBuffer.rewind();
                    bufferInfo.set(0, configBuffer.remaining(), bufferInfo.presentationTimeUs, bufferInfo.flags);
                    nalType = 19;
                    return RESULT_SUCCESS;
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
            }
            if (outputStream != null) {
                byte[] outData = new byte[this.bufferInfo.size];
                outputBuffer.get(outData);
                try {
                    CLog.i(TAG, "startCapture writ" + this.bufferInfo.size);
                    outputStream.write(outData, 0, outData.length);
                    outputStream.flush();
                    outputBuffer.rewind();
                } catch (IOException e) {
                    CLog.w(TAG, e);
                }
            }
        }
        return outIndex;
    }

    /**
     * Joins csd-0 and csd-1 into one direct buffer at position 0 and sets nalType to 7; returns
     * null if either is missing or reading fails. Sizes come from capacity, so both buffers must
     * hold data from position 0 to the end.
     */
    public synchronized ByteBuffer getAvcConfigBuffer(MediaFormat newFormat) {
        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            return getHevcConfigBuffer(newFormat);
        }
        ByteBuffer result = null;
        try {
            ByteBuffer spsBuffer = newFormat.getByteBuffer("csd-0");
            ByteBuffer ppsBuffer = newFormat.getByteBuffer("csd-1");
            byte[] sps = new byte[spsBuffer.capacity()];
            spsBuffer.get(sps, 0, sps.length);
            byte[] pps = new byte[ppsBuffer.capacity()];
            ppsBuffer.get(pps);
            byte[] conf = new byte[sps.length + pps.length];
            System.arraycopy(sps, 0, conf, 0, sps.length);
            System.arraycopy(pps, 0, conf, sps.length, pps.length);
            if (outputStream != null) {
                CLog.i(TAG, "start set sps  " + spsBuffer.capacity());
                // The first reads used up both buffers, so they are rewound and read again before
                // being written to the stream.
                spsBuffer.rewind();
                spsBuffer.get(sps, 0, sps.length);
                CLog.i(TAG, "start  set pps  " + ppsBuffer.capacity());
                ppsBuffer.rewind();
                ppsBuffer.get(pps);
                try {
                    outputStream.write(sps);
                    outputStream.write(pps);
                } catch (IOException e) {
                    CLog.w(TAG, e);
                }
            }
            result = ByteBuffer.allocateDirect(conf.length);
            result.put(conf);
            result.position(0);
            nalType = 7;
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        return result;
    }

    public synchronized ByteBuffer getHevcConfigBuffer(MediaFormat newFormat) {
        ByteBuffer result = null;
        try {
            ByteBuffer csdBuffer = newFormat.getByteBuffer("csd-0");
            byte[] csd = new byte[csdBuffer.remaining()];
            // duplicate() keeps the position of the format's own buffer unchanged; the result is a
            // heap buffer, not a direct one.
            csdBuffer.duplicate().get(csd, 0, csd.length);
            result = ByteBuffer.allocate(csd.length);
            result.put(csd);
            result.position(0);
            // The type comes from the fifth byte of csd-0.
            nalType = (byte) ((csd[4] & 0x7e) >> 1);

        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        return result;
    }

    public ByteBuffer getConfigBuffer() {

        return configBuffer;
    }

    public synchronized void releaseOutputBuffer(ByteBuffer outputBuffer, int outIndex) {
        // Does nothing once releaseCodec has set codec to null.
        if (outputBuffer != null && codec != null) {
            outputBuffer.clear();
            codec.releaseOutputBuffer(outIndex, false);
        }
    }

    public synchronized void releaseCodec() {
        // Cleared first so setBitrate stops touching the codec.
        encoding = false;
        if (codec != null) {
            try {
                // stop and release sit in separate try blocks, so release still runs when stop
                // throws.
                codec.stop();
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            try {
                codec.release();
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }
        if (inputSurface != null) {
            inputSurface.release();
        }

        inputSurface = null;
        codec = null;
        CLog.d(TAG, "releaseEncoder");
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                CLog.w(TAG, e);
            }
        }
    }

    public synchronized void release() {
        releaseCodec();
        try {

            CLog.i(TAG, "h264endocer stopTask ");
            frameBytes = null;
            // bufferInfo is nulled here and initEncoder does not recreate it, so the instance is
            // not reused after release.
            bufferInfo = null;
            if (cachedBuffer != null) {
                cachedBuffer.clear();
                cachedBuffer = null;
            }
            inputBuffers = null;
            outputBuffers = null;
        } catch (Exception e) {
            CLog.w(TAG, e);
        }


    }
}
