/*
 * Keeps two strings, the device MAC and the permission_did value, in a private SharedPreferences
 * file reached through a lazily created singleton.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device values that DeviceUtil keeps across runs.
 */
public class Preference {
    private static final String NAME = "hpplay_common";
    private static final String KEY_DEVICE_MAC = "device_mac";
    private static final String KEY_PERMISSION_DID = "permission_did";
    private static Preference sInstance;
    private final SharedPreferences mPrefs;

    private Preference(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call; later calls ignore context.
     */
    public static synchronized Preference getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Preference(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public String getDeviceMac() {
        // Returns null until setDeviceMac has stored a value.
        return mPrefs.getString(KEY_DEVICE_MAC, null);
    }

    public void setDeviceMac(String mac) {
        // apply writes to disk asynchronously, but the new value is visible to getDeviceMac at
        // once.
        mPrefs.edit().putString(KEY_DEVICE_MAC, mac).apply();
    }

    public String getPermissionDid() {
        return mPrefs.getString(KEY_PERMISSION_DID, null);
    }

    public void setPermissionDid(String did) {
        // Storing null removes the key, so getPermissionDid returns null again.
        mPrefs.edit().putString(KEY_PERMISSION_DID, did).apply();
    }
}
