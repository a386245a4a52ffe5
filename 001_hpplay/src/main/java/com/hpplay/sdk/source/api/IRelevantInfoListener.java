package com.hpplay.sdk.source.api;

/**
 * The receiver's answer to a piece of pass-through information.
 */
public interface IRelevantInfoListener {
    void onSendRelevantInfoResult(int type, String result);
}
