package com.hpplay.audioread;

import com.hpplay.component.screencapture.encode.AudioModule;

/**
 * The mirror's AAC encoder (16-bit stereo PCM in, ADTS AAC frames out), done by the capture
 * component's native encoder (AudioModule, library hpplayam). Each FdkEncodeAudio call takes one
 * chunk of PCM and gives back the next encoded frame, if one is ready (length 0 otherwise).
 */
public class audioencode {
    private AudioModule.AACEncoder encoder;

    public static audioencode getInstance() {
        return new audioencode();
    }

    public synchronized void InitFdkEncoder(int bitrate, int sampleRate) {
        CloseFdkEncoder();
        encoder = AudioModule.getInstance().createAACEncoder(sampleRate, 2, 2, bitrate);
    }

    /**
     * Returns 0 when the chunk was taken (outLen[0] holds the frame's length, 0 for none yet),
     * -1 without an encoder.
     */
    public synchronized int FdkEncodeAudio(byte[] out, int[] outLen, byte[] in, int inLen) {
        if (encoder == null) {
            return -1;
        }
        encoder.pushData(in, inLen);
        outLen[0] = Math.max(0, encoder.pullData(out));
        return 0;
    }

    public synchronized void CloseFdkEncoder() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }
}
