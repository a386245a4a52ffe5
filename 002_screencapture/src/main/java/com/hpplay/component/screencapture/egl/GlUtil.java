/*
 * Small static helpers for GLES 2.0 work. They compile and link shader programs, make textures
 * with common settings, and build the direct float buffers GL reads vertex data from. Build
 * failures throw with the GL info log. Other GL errors are only logged.
 */
package com.hpplay.component.screencapture.egl;

import android.opengl.GLES20;

import com.hpplay.component.common.utils.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers; all need a current context on the calling thread.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Logs the error GL reports, if any, against the call named op.
     */
    public static void checkGlError(String op) {
        // glGetError returns and clears one error flag per call, so only one pending error is
        // logged here.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            CLog.w(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * The linked program of the two shaders; throws when either does not compile or the link fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The link log is read before the program is deleted, since deleting it loses the log.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + log);
        }
        // Reached only after a good link, so this just logs any stray error.
        checkGlError("createProgram");
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE. The log is read, then the shader deleted, before throwing.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader " + type + " compile failed: " + log);
        }
        return shader;
    }

    /**
     * A new texture of the target with linear filtering and edge clamping, left bound.
     */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering and clamp-to-edge are the parameters external OES textures accept, and
        // they suit plain 2D textures too.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("createTexture");
        CLog.d(TAG, "texture " + textures[0]);
        return textures[0];
    }

    public static void deleteTexture(int texture) {
        // Ids of 0 or below are skipped, so callers can pass a texture that was never created.
        if (texture > 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    public static FloatBuffer createFloatBuffer(float[] values) {
        // 4 bytes per float in native byte order, as GL reads client memory directly. The position
        // is reset to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
