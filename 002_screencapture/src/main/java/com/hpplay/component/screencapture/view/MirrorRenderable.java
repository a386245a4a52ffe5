/*
 * Views implementing this take a texture id and matrix and expose their EGL core.
 */
package com.hpplay.component.screencapture.view;

import com.hpplay.component.screencapture.egl.MirrorEglCore;

public interface MirrorRenderable {
    void setTexMatrix(float[] texMatrix);

    void setTextureId(int textureID);

    MirrorEglCore getMirrorEglCore();
}
