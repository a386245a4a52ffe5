/*
 * Sets up EGL for GL work off the main thread. The constructor initializes the default display and
 * builds one context: ES3 when the flag asks for it and a config exists, otherwise ES2, from an
 * 8-bit RGBA config. Window and pbuffer surfaces created later reuse that same config, so they
 * always match the context. A caller makes one surface current before drawing, swaps it
 * afterwards, optionally stamping a presentation time first. It hands its surfaces back to
 * release, because the class does not track the surfaces it creates.
 */
package com.hpplay.component.screencapture.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import com.hpplay.component.common.utils.CLog;

/**
 * One EGL display, config and context, optionally sharing textures with another context.
 * The config is recordable, so window surfaces may feed a video encoder.
 */
public class EglCore {
    private static final String TAG = "EglCore";
    /**
     * Flag: try an OpenGL ES 3 context first, falling back to ES 2.
     */
    public static final int FLAG_TRY_GLES3 = 2;
    /**
     * An attribute of the Android recordable extension, which EGL14 has no constant for.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * The ES3 renderable bit from the KHR create-context extension, likewise missing from EGL14.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    public EglCore(EGLContext sharedContext, int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // both are logged once a context exists.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // EGL_NO_CONTEXT means the new context shares textures with nothing.
        if (sharedContext == null) sharedContext = EGL14.EGL_NO_CONTEXT;
        if ((flags & FLAG_TRY_GLES3) != 0) createContext(sharedContext, 3);
        // createContext leaves context null whenever it fails, so this null check is what turns a
        // failed ES3 attempt, or no attempt, into the ES2 try.
        if (context == null) createContext(sharedContext, 2);
        if (context == null) throw new RuntimeException("unable to create an EGL context");
        CLog.i(TAG, "EGL " + version[0] + "." + version[1]);
    }

    private void createContext(EGLContext sharedContext, int glVersion) {
        // ES3 and ES2 need different renderable-type bits, so a config found for one may not exist
        // for the other.
        int renderable = glVersion == 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one matching config is asked for. On failure nothing is stored, so the caller's
        // null check still sees the attempt as failed.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            CLog.w(TAG, "no EGL config for GLES " + glVersion);
            return;
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
        EGLContext created = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        // config and context are stored together only on full success, so config always belongs to
        // the live context.
        if (created != null && !created.equals(EGL14.EGL_NO_CONTEXT) && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
            config = configs[0];
            context = created;
        }
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // A pbuffer is an off-screen surface of exactly width x height, useful for making the
        // context current without a window.
        return checkSurface(EGL14.eglCreatePbufferSurface(display, config, attributes, 0), "pbuffer");
    }

    /**
     * surface: a Surface or SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object surface) {
        return checkSurface(EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0), "window");
    }

    private EGLSurface checkSurface(EGLSurface surface, String kind) {
        // eglGetError is read right after creation, so an error left over from an earlier EGL call
        // would also make this throw.
        if (surface == null || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            throw new RuntimeException("unable to create the " + kind + " surface");
        }
        return surface;
    }

    public void makeCurrent(EGLSurface surface) {
        // The same surface serves as both draw and read target.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public int querySurface(EGLSurface surface, int what) {
        int[] value = new int[1];
        // what is an EGL attribute such as EGL14.EGL_WIDTH; the value is 0 if the query fails,
        // because the array starts zeroed.
        EGL14.eglQuerySurface(display, surface, what, value, 0);
        return value[0];
    }

    public void setPresentationTime(EGLSurface surface, long nsecs) {
        // Sets the timestamp in nanoseconds that the next swapBuffers on this surface carries to
        // its consumer, such as an encoder input surface.
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Failure is reported by the false result, not thrown.
        return EGL14.eglSwapBuffers(display, surface);
    }

    public EGLContext getEglContext() {
        return context;
    }

    /**
     * Destroys both surfaces (either may be absent) and the context; the display stays
     * initialized for the other contexts sharing it.
     */
    public void release(EGLSurface windowSurface, EGLSurface pbufferSurface) {
        // display is set to null at the end, so a second release returns here.
        if (display == null) return;
        // The context and surfaces are unbound first, so the destroy calls that follow take effect
        // now rather than when they would otherwise be released.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (windowSurface != null && !windowSurface.equals(EGL14.EGL_NO_SURFACE)) EGL14.eglDestroySurface(display, windowSurface);
        if (pbufferSurface != null && !pbufferSurface.equals(EGL14.EGL_NO_SURFACE)) EGL14.eglDestroySurface(display, pbufferSurface);
        EGL14.eglDestroyContext(display, context);
        // Frees this thread's EGL state after the context is gone.
        EGL14.eglReleaseThread();
        display = null;
        context = null;
        config = null;
    }
}
