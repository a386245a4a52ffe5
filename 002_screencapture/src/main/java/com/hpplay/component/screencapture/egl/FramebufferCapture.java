/*
 * Renders into an offscreen texture by pairing an OpenGL ES 2.0 framebuffer object with an RGBA
 * texture of the same size. startCapture must run first on a thread with a current GL context: it
 * creates the framebuffer, allocates the texture and attaches it as colour attachment 0. Between
 * bindFramebuffer and unbindFramebuffer, draw calls land in that texture instead of the default
 * framebuffer. release deletes both GL objects.
 */
package com.hpplay.component.screencapture.egl;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * 帧缓冲buffer
 */
public class FramebufferCapture {
    /**
     * Holds 0 until attachTexture stores the real name; release deletes it whenever it is not
     * negative.
     */
    private int          textureId;
    private final float[] textureMatrix = new float[16];
    private final int    TEXTURE_TARGET = GLES20.GL_TEXTURE_2D;
    private       int    textureWidth;
    private       int    textureHeight;
    /**
     * -1 marks "no framebuffer"; release checks for it before deleting.
     */
    private       int    framebufferId  = -1;
    private       int    viewportWidth;
    private       int    viewportHeight;

    public FramebufferCapture() {
    }

    /**
     * Creates a new framebuffer with the specified dimensions, and initializes
     */
    public void startCapture(int viewWidth, int viewHeight) {
        GlUtil.checkGlError("prepareFramebuffer startCapture");
        this.viewportWidth = viewWidth;
        this.viewportHeight = viewHeight;
        // Must come before glTexImage2D, because createFramebuffer is what sets textureWidth and
        // textureHeight; called the other way round, the texture would be allocated at the old or
        // zero size.
        createFramebuffer(viewportWidth, viewportHeight);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        GLES20.glBindTexture(TEXTURE_TARGET, textures[0]);
        GlUtil.checkGlError("glBindTexture " + textures[0]);
        GLES20.glTexParameterf(TEXTURE_TARGET, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(TEXTURE_TARGET, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        // Passing null allocates storage without uploading pixels; the size is textureWidth by
        // textureHeight, which here equals the viewport, e.g. 1280x720.
        GLES20.glTexImage2D(TEXTURE_TARGET, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.checkGlError("glTexImage2D");
        attachTexture(textures[0], viewportWidth, viewportHeight);
    }

    private void createFramebuffer(int width, int height) {
        int[] frameBuffers = new int[1];
        textureWidth = width;
        textureHeight = height;
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        framebufferId = frameBuffers[0];
        // The first bind of a generated name is what creates the framebuffer object; unbinding
        // right after leaves the default framebuffer active for callers.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GlUtil.checkGlError("glBindFramebuffer " + framebufferId);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Attaches a texture to the framebuffer.  Currently expects a texture the size the FBO was created with.
     */
    private void attachTexture(int textureId, int width, int height) {
        this.textureId = textureId;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GlUtil.checkGlError("glBindFramebuffer " + framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, TEXTURE_TARGET, this.textureId, 0);
        GlUtil.checkGlError("glFramebufferTexture2D");
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer, e.g. from a zero-sized texture, fails here with the GL status
        // code rather than silently drawing nothing.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Matrix.setIdentityM(textureMatrix, 0);
        // Scales texture coordinates by used size over allocated size; startCapture passes equal
        // sizes, so for 1280x720 both entries are 1280/1280 = 1.0 and the matrix stays identity.
        textureMatrix[0] = (float) width / textureWidth;
        textureMatrix[5] = (float) height / textureHeight;

    }

    public void bindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // The viewport is set to the capture size so drawing fills the texture; unbindFramebuffer
        // does not restore the previous viewport.
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    }

    public void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Releases the FBO and its texture, and sets the identifiers to -1.
     */
    public final void release() {
        int[] tmp = new int[1];
        // Each id is reset to -1 after deletion, so a second release deletes nothing again.
        if (framebufferId >= 0) {
            tmp[0] = framebufferId;
            GLES20.glDeleteFramebuffers(1, tmp, 0);
            framebufferId = -1;
        }
        if (textureId >= 0) {
            // release the texture
            tmp[0] = textureId;
            GLES20.glDeleteTextures(1, tmp, 0);
            textureId = -1;
        }
    }

}
