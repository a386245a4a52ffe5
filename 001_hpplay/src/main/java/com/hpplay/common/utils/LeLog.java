package com.hpplay.common.utils;

import android.util.Log;

/**
 * The common log: info, warning and error lines go to android.util.Log while tracing is on (the
 * default); debug lines only after enableAllTrace().
 */
public class LeLog {
    private static volatile boolean sTrace = true;
    private static volatile boolean sAllTrace = false;

    /**
     * Turns on every level, debug included.
     */
    public static void enableAllTrace() {
        sTrace = true;
        sAllTrace = true;
    }

    /**
     * Turns info, warning and error lines on or off; debug lines go off.
     */
    public static void enableTrace(boolean enable) {
        sTrace = enable;
        sAllTrace = false;
    }

    public static void d(String tag, String msg) {
        if (sAllTrace) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sTrace) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sTrace) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, Throwable tr) {
        if (sTrace) {
            Log.w(tag, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sTrace) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
