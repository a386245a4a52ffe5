/*
 * Routes the SDK's messaging logs to Logger under the single tag "IMSDK", moving the caller's own
 * tag into the message text. Each level (verbose, debug, info, warn, error) has a plain and an Alt
 * method, with and without a Throwable. Each pair makes the identical Logger call, and every
 * method builds its text through buildMessage.
 */
package com.hpplay.sdk.source.message;

import com.hpplay.sdk.source.util.Logger;

public class IMSDKLog {
    /**
     * Fixed Logger tag shared by every method, so all these logs can be filtered as one stream;
     * the caller's tag survives only as the message prefix.
     */
    private static final String TAG = "IMSDK";

    public static void logVerbose(String tag, String msg) {
        Logger.verbose(TAG, buildMessage(tag, msg));
    }

    public static void logVerboseAlt(String tag, String msg) {
        Logger.verbose(TAG, buildMessage(tag, msg));
    }

    public static void logVerbose(String tag, String msg, Throwable tr) {
        Logger.verbose(TAG, buildMessage(tag, msg), tr);
    }

    public static void logVerboseAlt(String tag, String msg, Throwable tr) {
        Logger.verbose(TAG, buildMessage(tag, msg), tr);
    }

    public static void logDebug(String tag, String msg) {
        Logger.debug(TAG, buildMessage(tag, msg));
    }

    public static void logDebugAlt(String tag, String msg) {
        Logger.debug(TAG, buildMessage(tag, msg));
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        Logger.debug(TAG, buildMessage(tag, msg), tr);
    }

    public static void logDebugAlt(String tag, String msg, Throwable tr) {
        Logger.debug(TAG, buildMessage(tag, msg), tr);
    }

    public static void logWarn(String tag, String msg) {
        Logger.warn(TAG, buildMessage(tag, msg));
    }

    public static void logWarnAlt(String tag, String msg) {
        Logger.warn(TAG, buildMessage(tag, msg));
    }

    public static void logWarn(String tag, String msg, Throwable tr) {
        Logger.warn(TAG, buildMessage(tag, msg), tr);
    }

    public static void logWarnAlt(String tag, String msg, Throwable tr) {
        Logger.warn(TAG, buildMessage(tag, msg), tr);
    }

    public static void logError(String tag, String msg) {
        Logger.error(TAG, buildMessage(tag, msg));
    }

    public static void logErrorAlt(String tag, String msg) {
        Logger.error(TAG, buildMessage(tag, msg));
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Logger.error(TAG, buildMessage(tag, msg), tr);
    }

    public static void logErrorAlt(String tag, String msg, Throwable tr) {
        Logger.error(TAG, buildMessage(tag, msg), tr);
    }

    /**
     * With no message text, buildMessage yields just the tag and a colon, e.g. "MessageClient:",
     * and the throwable carries the detail.
     */
    public static void logErrorAlt(String tag, Throwable tr) {
        Logger.error(TAG, buildMessage(tag, null), tr);
    }

    public static void logError(String tag, Throwable tr) {
        Logger.error(TAG, buildMessage(tag, null), tr);
    }

    public static void logInfo(String tag, String msg) {
        Logger.info(TAG, buildMessage(tag, msg));
    }

    public static void logInfoAlt(String tag, String msg) {
        Logger.info(TAG, buildMessage(tag, msg));
    }

    public static void logInfo(String tag, String msg, Throwable tr) {
        Logger.info(TAG, buildMessage(tag, msg), tr);
    }

    public static void logInfoAlt(String tag, String msg, Throwable tr) {
        Logger.info(TAG, buildMessage(tag, msg), tr);
    }

    /**
     * Turns a null tag or message into an empty string before joining them with a colon, so a null
     * never prints as "null". Tag "MessageClient" with msg "connected" gives
     * "MessageClient:connected", and both null give ":".
     */
    private static String buildMessage(String tag, String msg) {
        if (tag == null) {
            tag = "";
        }

        if (msg == null) {
            msg = "";
        }

        return tag + ":" + msg;
    }
}
