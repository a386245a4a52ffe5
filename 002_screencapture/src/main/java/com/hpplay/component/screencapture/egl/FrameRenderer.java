package com.hpplay.component.screencapture.egl;

/**
 * Drawing callbacks of MirrorEglCore, all on its render thread with the EGL context current.
 */
public interface FrameRenderer {
    void onCreate();

    void onChange(int width, int height);

    void onDraw();

    void onRender();
}
