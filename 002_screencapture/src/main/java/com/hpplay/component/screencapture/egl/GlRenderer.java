/*
 * Draws a single texture as a full-viewport quad with its own shader program. The owner calls
 * onCreate once with a GL context current, onChange on each viewport size change to rebuild the
 * position matrix, and onRender per frame. setTextureId and setTextureMatrix may be called from
 * another thread, which is why those two fields are volatile. onDraw does nothing, so all drawing
 * happens in onRender.
 */
package com.hpplay.component.screencapture.egl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws one texture (external OES by default, or 2D) over the current viewport, turned by
 * zRotation degrees. With fit set, the vWidth x vHeight picture keeps its aspect ratio
 * (letterboxed); otherwise it fills the viewport.
 */
public class GlRenderer implements MirrorTextureRender {
    /**
     * uMvpMatrix places and turns the quad; uTexMatrix maps its texture coordinates, for example
     * through a SurfaceTexture transform or a vertical flip.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMvpMatrix * aPosition;\n"
                    + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";
    /**
     * Sampling an external OES texture needs this extension line and the samplerExternalOES type;
     * 2D textures use the plain shader below.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    /**
     * The corners run bottom-left, bottom-right, top-left, top-right in clip space, the order a
     * four-vertex triangle strip needs to cover the square. TEX_COORDS lists the matching texture
     * corners in the same order.
     */
    private static final FloatBuffer VERTICES = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    private final int pictureWidth, pictureHeight, rotation, target;
    private final float[] mvpMatrix = new float[16];
    /**
     * Swapped as a whole new array rather than written in place, so the render thread never reads
     * half of an old matrix and half of a new one.
     */
    private volatile float[] textureMatrix = new float[16];
    private volatile int textureId;
    private int program, mvpLocation, texMatrixLocation, positionLocation, texCoordLocation;
    /**
     * fit and clear are package-private switches that MirrorRenderer sets right after
     * construction, before any drawing.
     */
    boolean fit = true, clear = true;

    public GlRenderer(int vWidth, int vHeight, int zRotation) {
        this(vWidth, vHeight, zRotation, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * The target picks both the fragment shader in onCreate and the bind target in onRender.
     */
    GlRenderer(int vWidth, int vHeight, int zRotation, int textureTarget) {
        pictureWidth = vWidth;
        pictureHeight = vHeight;
        rotation = zRotation;
        target = textureTarget;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    public void setTextureMatrix(float[] matrix) {
        // A matrix of any other length is ignored. The clone keeps a caller's later writes to its
        // own array from reaching the drawing.
        if (matrix != null && matrix.length == 16) textureMatrix = matrix.clone();
    }

    @Override
    public void onCreate() {
        // Needs the GL context current; createProgram throws if either shader fails to compile or
        // the link fails.
        program = GlUtil.createProgram(VERTEX_SHADER, target == GLES20.GL_TEXTURE_2D ? FRAGMENT_SHADER_2D : FRAGMENT_SHADER_OES);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMvpMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
    }

    @Override
    public void onChange(int width, int height) {
        Matrix.setIdentityM(mvpMatrix, 0);
        // At 90 or 270 degrees the picture's sides swap. Example: 1280x720 turned 90 fits as 720
        // wide and 1280 tall.
        boolean turned = rotation % 180 != 0;
        float pw = turned ? pictureHeight : pictureWidth, ph = turned ? pictureWidth : pictureHeight;
        if (fit && width > 0 && height > 0 && pw > 0 && ph > 0) {
            // Example: that 720x1280 picture in a 1280x720 viewport gives scale = min(1.78,
            // 0.5625) = 0.5625, so the quad is scaled 0.316 wide and 1.0 tall, with black bars
            // left and right.
            float scale = Math.min(width / pw, height / ph);
            Matrix.scaleM(mvpMatrix, 0, pw * scale / width, ph * scale / height, 1f);
        }
        // Multiplied after the scale, so the rotation acts on the vertices first and the scale
        // then sizes the already turned quad.
        Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, 1f);
    }

    @Override
    public void onDraw() {
    }

    @Override
    public void onRender() {
        // Nothing is drawn until onCreate has built the program and a texture is set; an id of 0
        // means no texture.
        if (textureId <= 0 || program == 0) return;
        // clear is off for overlays such as the watermark, so the picture already in the
        // framebuffer stays under them.
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, textureMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Stride 8 is two floats of 4 bytes, one x,y pair per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, VERTICES);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinding leaves the texture and program free for the next drawer sharing this context.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }
}
