package com.hpplay.sdk.source.service;

/**
 * Told by a connect task that its link type could not connect, so that the next one is tried.
 */
public interface ConnectListener {
    void onConnectFailed(int code);
}
