package com.hpplay.sdk.source.api;

/**
 * What a receiver's player reports to the app. Positions and durations are in seconds, duration
 * first.
 */
public interface ILelinkPlayerListener {
    void onLoading();

    void onStart();

    void onPause();

    void onCompletion();

    void onStop();

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onPositionUpdate(long duration, long position);
}
