package com.hpplay.sdk.source.player.dlna;

/**
 * Receives DlnaControlHandler's results: an event code per operation and its value.
 */
public interface DlnaEventListener {

    void onEvent(int code, Object msg);
}
