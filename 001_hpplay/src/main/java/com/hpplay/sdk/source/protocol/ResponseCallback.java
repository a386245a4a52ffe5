package com.hpplay.sdk.source.protocol;

/**
 * Gets a receiver's reply as text: the whole HTTP response, or "failed" when none came.
 */
public abstract class ResponseCallback {
    public abstract void onResult(String result);
}
