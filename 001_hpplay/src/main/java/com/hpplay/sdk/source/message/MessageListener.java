package com.hpplay.sdk.source.message;

/**
 * Takes the messages of the IM channel (MessageClient). Subclasses override onMsg and may call
 * super, which logs the message.
 */
public class MessageListener {
    private static final String TAG = "MessageListener";

    public void onMsg(long timestamp, String msg) {
        IMSDKLog.logDebugAlt(TAG, "msg " + timestamp + ": " + msg);
    }
}
