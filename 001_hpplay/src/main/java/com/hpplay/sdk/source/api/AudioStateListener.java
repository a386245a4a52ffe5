package com.hpplay.sdk.source.api;

/**
 * Hears an audio encoder start and end.
 */
public interface AudioStateListener {

    void onStartEncoder();

    void onAudioEncoderExit();
}
