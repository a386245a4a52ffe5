package com.hpplay.component.screencapture.encode;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;

/**
 * Common contract for the audio capture and encode threads. pushAudioData feeds external PCM to
 * implementations that accept it.
 */
public interface AudioEncoder {
    void setSampleRate(int rate);

    void setBitDepth(int depth);

    void setChannels(int channels);

    void pause();

    void resumeEncode();

    void setCaptureMode(int mode);

    int getCaptureMode();

    void release();

    void stopEncode();

    void start();

    void setCallbackListener(IScreenCaptureCallbackListener callbackListener);

    void pushAudioData(int sr, int sb, int c, byte[] data, int offset, int len);
}
