package com.hpplay.component.screencapture.egl;

/**
 * A renderer that draws a texture shared from another EGL context.
 */
public interface MirrorTextureRender extends FrameRenderer {
    void setTextureId(int textureId);

    void setTextureMatrix(float[] matrix);
}
