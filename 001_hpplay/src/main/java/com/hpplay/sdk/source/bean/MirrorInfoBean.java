package com.hpplay.sdk.source.bean;

import java.io.Serializable;

/**
 * How a mirror session runs; handed to the mirror service in an Intent.
 */
public class MirrorInfoBean implements Serializable {
    private Boolean autoBitRate;
    private boolean audioEnable;
    private String sessionId;
    private String mUri;
    private boolean fullScreen;
    private String screenCode;
    private boolean cloudMirror;
    private boolean useRealResolution;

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
}
