/*
 * Carries the settings of one mirror session as plain fields: the caller fills them through
 * setters, and because the class is Serializable the whole object can travel as an Intent extra
 * and be read back through the getters on the other side. Nothing here is checked or derived, so
 * each getter returns exactly what its setter stored.
 */
package com.hpplay.sdk.source.bean;

import java.io.Serializable;

/**
 * How a mirror session runs; handed to the mirror service in an Intent.
 */
public class MirrorInfoBean implements Serializable {
    /**
     * Boxed, so it stays null until setAutoBitRate is called, unlike the primitive flags below,
     * which start as false.
     */
    private Boolean autoBitRate;
    private boolean audioEnable;
    private String sessionId;
    private String mUri;
    private boolean fullScreen;
    private String screenCode;
    private boolean cloudMirror;
    private boolean useRealResolution;
    /**
     * Width, height and bit rate stay 0 until set, and nothing here rejects zero or negative
     * values.
     */
    private int width;
    private int height;
    private int bitRate;

    public void setAutoBitRate(Boolean autoBitRate) {
        this.autoBitRate = autoBitRate;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.audioEnable = audioEnable;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setmUri(String mUri) {
        this.mUri = mUri;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setScreenCode(String screenCode) {
        this.screenCode = screenCode;
    }

    public void setCloudMirror(boolean cloudMirror) {
        this.cloudMirror = cloudMirror;
    }

    public void setUseRealResolution(boolean useRealResolution) {
        this.useRealResolution = useRealResolution;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public boolean isAudioEnable() {
        return audioEnable;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getmUri() {
        return mUri;
    }
}
