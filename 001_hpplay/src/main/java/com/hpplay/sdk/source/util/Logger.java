/*
 * Every public method here ends in one private log method. It adds the stack trace when a
 * Throwable is given, writes the text to LeLog at a level chosen from the Android Log constant,
 * and then passes "tag:text" to one shared LogDispatcher. The short d/i/w/e names and trace only
 * delegate to the longer methods, so the routing needs changing only in log.
 */
package com.hpplay.sdk.source.util;

import android.util.Log;

import com.hpplay.common.utils.LeLog;

/**
 * The SDK's log: lines go to LeLog and, through LogDispatcher, to the app's ILogCallback.
 */
public class Logger {
    private static final LogDispatcher dispatcher = new LogDispatcher();

    /**
     * The first branch takes every level up to DEBUG, so VERBOSE and DEBUG both go to LeLog.d.
     * ERROR, and any level above WARN, falls to LeLog.e.
     */
    private static void log(int level, String tag, String msg, Throwable tr) {
        // With no throwable a null msg becomes the text "null". With one, the message is followed
        // by a newline and the full stack trace, so error(tag, tr) produces text that starts with
        // a newline.
        String text = tr == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(tr);
        if (level <= Log.DEBUG) {
            LeLog.d(tag, text);
        } else if (level == Log.INFO) {
            LeLog.i(tag, text);
        } else if (level == Log.WARN) {
            LeLog.w(tag, text);
        } else {
            LeLog.e(tag, text);
        }
        // The dispatcher gets the same expanded text after LeLog has written it, joined to the
        // tag. For example, tag "Cast" with msg "ok" gives "Cast:ok".
        dispatcher.onCastLog(level, tag + ":" + text);
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, Throwable tr) {
        log(Log.ERROR, tag, "", tr);
    }

    /**
     * trace logs at VERBOSE with no throwable, exactly like verbose(tag, msg).
     */
    public static void trace(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        log(Log.WARN, tag, "", tr);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
