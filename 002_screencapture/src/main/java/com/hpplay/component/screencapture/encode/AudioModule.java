/*
 * Loads a native library and wraps two native objects, an AAC encoder and a PCM resampler, each
 * holding the opaque handle its create call returns. Both inner classes are non-static, so callers
 * get them through the factory methods of the lazily built singleton. A handle of 0 means creation
 * failed or release already ran. In that state every public method is a no-op or returns 0, so a
 * second release, or a call after release, never reaches native code.
 */
package com.hpplay.component.screencapture.encode;

public class AudioModule {
    static {
        // Runs once, when the class is first used; if the library cannot be loaded, loadLibrary
        // throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary("hpplayam");
    }

    public class AACEncoder {
        private boolean initialized = false;
        private long nativeHandle = 0;

        private AACEncoder(int sr, int encoding, int ch, int bitrate) {
            nativeHandle = _native_aac_create(sr, encoding, ch, bitrate);
            if (nativeHandle != 0) {
                initialized = true;
            }
        }

        public void release() {
            if (!initialized) {
                return;
            }
            if (nativeHandle == 0) {
                return;
            }

            _native_aac_release(nativeHandle);
            // Zeroing the handle makes a repeated release, and any later push or pull, skip the
            // native side rather than pass it a freed handle.
            nativeHandle = 0;
        }

        public void pushData(byte[] data, int len) {
            if (!initialized) {
                return;
            }
            if (nativeHandle == 0) {
                return;
            }
            _native_aac_push(nativeHandle, data, len);
        }

        /**
         * Returns the byte count of AAC output copied into data, or 0 when nothing is ready or the
         * encoder is unusable; callers loop on this until it returns 0.
         */
        public int pullData(byte[] data) {
            if (!initialized) {
                return 0;
            }
            if (nativeHandle == 0) {
                return 0;
            }
            return _native_aac_pull(nativeHandle, data);
        }

        private native long _native_aac_create(int sr, int encoding, int ch, int bitrate);

        private native void _native_aac_release(long handle);

        private native void _native_aac_push(long handle, byte[] data, int len);

        private native int _native_aac_pull(long handle, byte[] data);
    }

    public class Resampler {
        private boolean initialized = false;
        private long nativeHandle = 0;

        private Resampler(int inSampleRate, int outSampleRate, int inChannels, int outChannels, int inEncoding, int outEncoding) {
            nativeHandle = _native_resampler_create(inSampleRate, outSampleRate, inChannels, outChannels, inEncoding, outEncoding);
            if (nativeHandle != 0) {
                initialized = true;
            }
        }

        public void release() {
            if (!initialized) {
                return;
            }
            if (nativeHandle == 0) {
                return;
            }

            _native_resampler_release(nativeHandle);
            nativeHandle = 0;
        }

        /**
         * Returns the number of output bytes written to outData, whose capacity is outLen, or 0
         * when the resampler is unusable.
         */
        public int resample(byte[] data, int len, byte[] outData, int outLen) {
            if (!initialized) {
                return 0;
            }
            if (nativeHandle == 0) {
                return 0;
            }
            return _native_resampler_resample(nativeHandle, data, len, outData, outLen);
        }

        private native long _native_resampler_create(int inSampleRate, int outSampleRate, int inChannels, int outChannels, int inEncoding, int outEncoding);

        private native void _native_resampler_release(long handle);

        private native int _native_resampler_resample(long handle, byte[] data, int len, byte[] outData, int outLen);
    }

    private static AudioModule instance = null;

    private AudioModule() {
    }

    public static AudioModule getInstance() {
        // Built on first use; it holds no state and only supplies the enclosing instance the inner
        // classes need.
        if (instance == null) {
            instance = new AudioModule();
        }
        return instance;
    }

    public AACEncoder createAACEncoder(int sr, int encoding, int ch, int bitrate) {
        return new AACEncoder(sr, encoding, ch, bitrate);
    }

    public Resampler createResampler(int inSampleRate, int outSampleRate, int inChannels, int outChannels, int inEncoding, int outEncoding) {
        return new Resampler(inSampleRate, outSampleRate, inChannels, outChannels, inEncoding, outEncoding);
    }
}
