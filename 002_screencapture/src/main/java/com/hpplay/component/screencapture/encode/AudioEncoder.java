/*
 * Contract shared by the capture-driven and push-driven audio encoders: callers set the format and
 * the listener, start the worker, may pause or resume it, then stop it; pushAudioData feeds
 * external PCM.
 */
package com.hpplay.component.screencapture.encode;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;

public interface AudioEncoder {
    void setSampleRate(int rate);

    void setChannelMask(int mask);

    void setEncoding(int encoding);

    void pause();

    void resumeEncode();

    void setCaptureMode(int mode);

    int getCaptureMode();

    void release();

    void stopEncode();

    void start();

    void setCallbackListener(IScreenCaptureCallbackListener callbackListener);

    void pushAudioData(int sampleRate, int channelMask, int encoding, byte[] data, int offset, int len);
}
