package com.hpplay.common.utils;

import android.content.Context;

import java.io.File;

/**
 * The SDK's folders by key: "cache_data_av" under the app's cache folder, "sdcard_hpplay" and
 * "sdcard_av" under its external files folder (its files folder when there is none).
 */
public class ContextPath {
    private static ContextPath sInstance;
    private final File mCacheRoot;
    private final File mSdcardRoot;

    private ContextPath(Context context) {
        mCacheRoot = context.getCacheDir();
        File ext = context.getExternalFilesDir(null);
        mSdcardRoot = ext != null ? ext : context.getFilesDir();
    }

    /**
     * Created on the first call; later calls ignore both arguments. Callers pass type 0.
     */
    public static synchronized ContextPath getInstance(Context context, int type) {
        if (sInstance == null) {
            sInstance = new ContextPath(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * Returns the folder for the key, or null for an unknown key. The folder is not created.
     */
    public String getPath(String key) {
        if ("cache_data_av".equals(key)) {
            return jointPath(mCacheRoot.getAbsolutePath(), "av");
        } else if ("sdcard_hpplay".equals(key)) {
            return jointPath(mSdcardRoot.getAbsolutePath(), "hpplay");
        } else if ("sdcard_av".equals(key)) {
            return jointPath(jointPath(mSdcardRoot.getAbsolutePath(), "hpplay"), "av");
        }
        return null;
    }

    public static String jointPath(String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }
}
