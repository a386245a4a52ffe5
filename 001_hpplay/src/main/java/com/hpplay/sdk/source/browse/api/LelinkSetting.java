/*
 * Holds the app's credentials, plus an optional app version and user id, all fixed once
 * constructed.
 */
package com.hpplay.sdk.source.browse.api;

/**
 * The app's key and secret, checked with the cloud by setLelinkSetting.
 */
public class LelinkSetting {
    private final String appKey;
    private final String appSecret;
    private final String appVersion;
    private final String userId;

    /**
     * The two-argument form leaves appVersion and userId null.
     */
    public LelinkSetting(String appKey, String appSecret) {
        this(appKey, appSecret, null, null);
    }

    /**
     * Values are stored as given, without checks; a null or empty key or secret is accepted here.
     */
    public LelinkSetting(String appKey, String appSecret, String appVersion, String userId) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.appVersion = appVersion;
        this.userId = userId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserId() {
        return userId;
    }
}
