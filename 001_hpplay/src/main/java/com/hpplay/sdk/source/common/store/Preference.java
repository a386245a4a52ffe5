/*
 * Wraps one private SharedPreferences file in a process-wide instance. Until initPreference gets a
 * Context, every get returns its default and every put is dropped; after that, both go to that
 * file.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (SharedPreferences "hpplay_source"). Before initPreference reads give
 * their default and writes are dropped.
 */
public class Preference {
    private static final Preference sInstance = new Preference();
    private SharedPreferences preferences;

    public static void initPreference(Context context) {
        // A later call swaps in a handle from the new context, and the file name stays the same.
        sInstance.preferences = context.getSharedPreferences("hpplay_source", Context.MODE_PRIVATE);
    }

    public static Preference getInstance() {
        return sInstance;
    }

    public boolean get(String key, boolean defValue) {
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }

    public String get(String key, String defValue) {
        return preferences == null ? defValue : preferences.getString(key, defValue);
    }

    public void put(String key, boolean value) {
        if (preferences != null) {
            // apply() updates memory at once and writes to disk in the background, so a get made
            // right after already sees the new value.
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public void put(String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }
}
