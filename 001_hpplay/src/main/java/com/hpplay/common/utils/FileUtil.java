package com.hpplay.common.utils;

import android.os.StatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The file's text as UTF-8, or null when it cannot be read.
     */
    public static String file2String(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LeLog.w(TAG, "file2String failed " + path);
            return null;
        }
    }

    /**
     * Bytes free for the app on the file system holding path, or -1 on error.
     */
    public static long getAvailSize(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return -1;
        }
    }
}
