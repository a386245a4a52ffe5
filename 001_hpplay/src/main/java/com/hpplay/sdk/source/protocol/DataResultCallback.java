package com.hpplay.sdk.source.protocol;

/**
 * Gets a reply's body as bytes: result 1 with the body, 0 with null when no reply came.
 */
public class DataResultCallback extends ResponseCallback {
    @Override
    public void onResult(String result) {
    }

    public void onDataResult(int result, byte[] data) {
    }
}
