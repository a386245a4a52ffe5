package com.hpplay.component.screencapture.egl;

/**
 * Told once when the MirrorEglCore render loop has ended.
 */
public interface RenderCallback {
    void onRenderStopped();
}
