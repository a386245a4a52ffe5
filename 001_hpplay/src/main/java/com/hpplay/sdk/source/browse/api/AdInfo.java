package com.hpplay.sdk.source.browse.api;

/**
 * An interactive ad the app showed during a push; a sub-creative is itself an AdInfo.
 */
public class AdInfo {
    private final int creativeId;
    private final String adSessionId;
    private final AdInfo subCreative;

    public AdInfo(int creativeId, String adSessionId, AdInfo subCreative) {
        this.creativeId = creativeId;
        this.adSessionId = adSessionId;
        this.subCreative = subCreative;
    }

    public int getCreativeId() {
        return creativeId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdInfo getSubCreative() {
        return subCreative;
    }
}
