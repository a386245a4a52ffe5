package com.hpplay.component.screencapture.encode;

/**
 * Told once an encoder or renderer has released what it held.
 */
public interface ReleaseListener {
    void onRelease();
}
