package com.hpplay.component.screencapture.encode;

/**
 * One block of PCM pushed by the caller, as queued for AudioPcmEncoder.
 */
public class PcmFrame {
    public int sampleRate;
    public int encoding;
    public int channelMask;
    public byte[] data;
    public int offset;
    public int length;
}
