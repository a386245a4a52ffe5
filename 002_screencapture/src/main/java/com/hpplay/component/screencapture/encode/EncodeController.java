/*
 * Declares the lifecycle an encoder offers: running and paused queries, start, pause, stop,
 * pausing the mirror and a release listener.
 */
package com.hpplay.component.screencapture.encode;

public interface EncodeController {
    public static final int NONE = -1;
    public abstract boolean isRunning();
    public abstract boolean isPaused();
    public abstract void pause();
    public abstract void start();
    public abstract void stopEncode();
    public abstract void pauseMirror();
    public abstract void setListener(ReleaseListener listener);
}
