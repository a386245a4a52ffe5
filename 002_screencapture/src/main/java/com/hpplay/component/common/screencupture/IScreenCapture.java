/*
 * Abstract contract through which an app drives a capture component; no behaviour is defined here.
 * Settings arrive through init's ParamsMap and the many setters. startCapture begins a session
 * from the given intent and stopCapture ends it, each returning a boolean result. Output comes
 * back asynchronously through the IScreenCaptureCallbackListener given to
 * setFrameCallbackListener, including the onScreenshot answer to screenShot. Video frames and PCM
 * made outside the component can be pushed in through updateVideoData and updatePCMData.
 */
package com.hpplay.component.common.screencupture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.view.View;

import com.hpplay.component.common.ParamsMap;

/**
 * A screen capture component as an app drives it.
 */
public abstract class IScreenCapture {

    /**
     * When read through ParamsMap's typed getters, a missing or non-numeric key yields 0 or false
     * rather than an exception, so every setting read that way has a usable default.
     */
    public abstract void init(Context context, ParamsMap paramsMap);

    public abstract void setFrameInterval(int interval);

    public abstract void setResolution(int w, int h, boolean resize);

    public abstract void resize(int type);

    public abstract void resize();

    public abstract void setBitRate(int bitrate);

    public abstract void setAudioSwitch(int audioMode, int captureMode, boolean requestFocus, boolean change);

    public abstract void setFrameRate(int fps);

    /**
     * The requestId comes back unchanged in onScreenshot, so a caller with several screenshots in
     * flight can match each bitmap to its request.
     */
    public abstract void screenShot(String ratio, int requestId);

    public abstract void screenRecord(String ratio);

    public abstract void setExpansionScreenInfo(Activity activity, View dialog);

    public abstract void switchExpansionScreen(boolean expansion);

    public abstract void setFullScreenMode(boolean fullScreen);

    public abstract void setMirrorMode(String mode);

    /**
     * The listener is the only route for output: start and stop per source, video and audio
     * buffers, info codes and screenshots.
     */
    public abstract void setFrameCallbackListener(IScreenCaptureCallbackListener callback);

    public abstract void pauseEncoder(boolean audioPause);

    public abstract void resumeEncoder();

    public abstract boolean isSupportEncodeType(String type);

    public abstract void setVideoEncodeType(String type);

    public abstract void resetEncoder();

    /**
     * PCM for audio mode 1, read as AudioPcmEncoder compares it: channel carries the PCM encoding
     * (AudioFormat.ENCODING_PCM_16BIT), bits the channel mask (AudioFormat.CHANNEL_IN_STEREO / MONO).
     */
    public abstract void updatePCMData(int channel, int bits, int sampleRate, byte[] pcmData, int offset, int length);

    /**
     * One Annex-B frame in videoData[0, length).
     */
    public abstract void updateVideoData(byte[] videoData, int length, int uvSize);

    public abstract boolean startCapture(Intent mediaProjectionIntent);

    public abstract void requestKeyFrame();

    public abstract void setSecondMirrorView(View mirrorView);

    public abstract void setWatermarkInfo(Bitmap bitmap, Rect rect, float x, float y, int global);

    public abstract void watermarkInvisible();

    public abstract void watermarkVisible();

    public abstract void disPlayReuse(boolean reuse);

    public abstract void hideMirrorScreen(Bitmap landscapeMirrorBitmap, Bitmap portraitMirrorBitmap);

    public abstract void showMirrorScreen();

    public abstract void setRotation(int rotation, boolean pictureAdjustHandle);

    public abstract VirtualDisplay getVirtualDisplay();

    public abstract void setRenderMode(int renderMode);

    public abstract void setCaptureSource(int source);

    public abstract void setDisplayDpi(int dpi);

    public abstract void setSampleRate(int sampleRateHz);

    public abstract void setChannelMode(int channelMode);

    public abstract void setEncodeFormat(int mode);

    public abstract boolean stopCapture();

    public abstract int getFps();

    public abstract int getBitrate();

    public abstract String getMirrorMode();

    public abstract String getResolution();

    public abstract boolean isRunning();

    public abstract void setMirrorType(int type);
}
