package com.hpplay.component.common.screencupture;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * What a screen capture hands to its caller. Sources: 0 screen, 1 expansion screen, 2 external video.
 */
public interface IScreenCaptureCallbackListener {

    void onStart(int source);

    void onStop(int source);

    /**
     * 10: the encode size as "W*H"; 120105112 / 120105113: {"errCode":code,"errMsg":text}.
     */
    void onInfo(int code, String info);

    /**
     * Codec config (pts 0) then encoded frames; nalType 255 marks raw RGBA or I420 pictures.
     */
    void onVideoDataCallback(ByteBuffer data, int width, int height, int nalType, long pts);

    /**
     * type 0 PCM, 1 AAC.
     */
    void onAudioDataCallback(byte[] data, int offset, int length, int type);

    /**
     * The picture asked for by screenShot(ratio, requestId).
     */
    void onScreenshot(int requestId, Bitmap bitmap);
}
