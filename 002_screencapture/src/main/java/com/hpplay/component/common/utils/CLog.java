/*
 * Static wrappers over android.util.Log. String.valueOf turns a null message into the text "null",
 * and a Throwable is logged as its full stack trace.
 */
package com.hpplay.component.common.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging of the capture component, on android.util.Log.
 */
public class CLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable e) {
        Log.w(tag, getExceptionStr(e));
    }

    /**
     * The stack trace of e as text.
     */
    public static String getExceptionStr(Throwable e) {
        StringWriter writer = new StringWriter();
        // A null Throwable gives an empty string instead of throwing.
        if (e != null) e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
