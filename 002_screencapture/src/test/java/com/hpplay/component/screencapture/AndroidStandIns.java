/*
 * Robolectric shadows that let the capture pipeline run end to end in a JVM test. ShadowSwapEGL14
 * remembers the window of each EGL window surface, so eglSwapBuffers posts a picture to that
 * Surface. A codec input surface from ShadowSurfaceCodec turns each such post into one queued
 * input buffer, so every GL swap yields one encoded frame. ShadowDrawGLES20 and
 * ShadowUploadGLUtils share the uploads map, keyed by the texture bound on the calling thread, so
 * tests can ask which bitmaps a draw used. projectionIntent builds a consent result whose token
 * logs its calls, and Recorder turns listener callbacks into strings that tests match by prefix.
 */
package com.hpplay.component.screencapture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-ins for the Android pieces Robolectric lacks: a codec input surface (each picture posted
 * to it enters the encoder as one IDR frame) and EGL swaps that post a picture to the window surface.
 */
public class AndroidStandIns {

    /** MediaCodec whose createInputSurface gives a surface feeding the codec. */
    @Implements(MediaCodec.class)
    public static class ShadowSurfaceCodec extends ShadowMediaCodec {
        /**
         * The real codec behind this shadow; the input surface queues its pictures into it.
         */
        @RealObject MediaCodec codec;

        /** As on a device, a callback set after configure and before start makes the codec asynchronous. */
        @Implementation
        protected void native_setCallback(MediaCodec.Callback callback) {
            // The parent shadow's private isAsync field is set by reflection, so a non-null
            // callback switches the codec to asynchronous mode and a null one switches it back.
            super.native_setCallback(callback);
            ReflectionHelpers.setField(this, "isAsync", callback != null);
        }

        @Implementation
        protected Surface createInputSurface() {
            // Each input surface keeps its own released flag and timestamp counter.
            return new Surface() {
                boolean released;
                // Advanced by 33,333 µs before each queue, so the first picture gets 33,333 and
                // the second 66,666, about 30 per second.
                long ptsUs;

                @Override public Canvas lockCanvas(Rect dirty) {
                    return new Canvas();
                }

                @Override public void unlockCanvasAndPost(Canvas canvas) {
                    // After release, posts are dropped so that a renderer still swapping never
                    // reaches the codec.
                    if (released) return;
                    byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3};
                    try {
                        // async mode hands input buffer 0 back as soon as it is processed
                        codec.getInputBuffer(0).put(idr);
                        // The whole 8-byte picture goes into buffer 0 with no flags; the += runs
                        // before the value is passed.
                        codec.queueInputBuffer(0, 0, idr.length, ptsUs += 33_333, 0);
                    } catch (IllegalStateException e) {
                        released = true; // codec released under a still-drawing renderer
                    }
                }

                // Only marks the surface, so later posts are ignored.
                @Override public void release() {
                    released = true;
                }
            };
        }
    }

    /** eglSwapBuffers posts one picture to the Surface of the window surface; destroyed contexts are counted. */
    @Implements(EGL14.class)
    public static class ShadowSwapEGL14 extends ShadowEGL14 {
        /**
         * Maps each EGL surface handle, by identity, to the window object it was created for; it
         * is synchronized because render threads create and swap surfaces.
         */
        static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<>());
        /**
         * Never reset, so tests compare it with a value read beforehand.
         */
        static final java.util.concurrent.atomic.AtomicInteger destroyedContexts = new java.util.concurrent.atomic.AtomicInteger();

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, android.opengl.EGLContext context) {
            // Does not call the parent; it only counts the destroy and reports success.
            destroyedContexts.incrementAndGet();
            return true;
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            // The parent supplies the handle; the window is then recorded for eglSwapBuffers.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            windows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Object window = windows.get(surface);
            // Only a still-valid Surface gets the post; other windows are skipped. The swap
            // reports success either way, and for a codec input surface the post queues one frame.
            if (window instanceof Surface && ((Surface) window).isValid()) {
                Surface s = (Surface) window;
                s.unlockCanvasAndPost(s.lockCanvas(null));
            }
            return true;
        }
    }

    /** GL that remembers which uploaded bitmaps a draw call used (2D textures; OES draws are the screen). */
    @Implements(android.opengl.GLES20.class)
    public static class ShadowDrawGLES20 extends org.robolectric.shadows.ShadowGLES20 {
        /**
         * Texture id to the last bitmap uploaded while that id was bound; drawn lists each bitmap
         * used by a draw, in order and with repeats.
         */
        static final Map<Integer, Bitmap> uploads = Collections.synchronizedMap(new java.util.HashMap<>());
        static final List<Bitmap> drawn = Collections.synchronizedList(new ArrayList<>());
        /**
         * Per thread, since each render thread binds its own textures; it starts at 0.
         */
        static final ThreadLocal<Integer> bound = ThreadLocal.withInitial(() -> 0);

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // Only GL_TEXTURE_2D binds change bound; binds to other targets leave it as it was.
            if (target == android.opengl.GLES20.GL_TEXTURE_2D) bound.set(texture);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // A draw is recorded only if the bound texture received a bitmap through texImage2D.
            Bitmap bitmap = uploads.get(bound.get());
            if (bitmap != null) drawn.add(bitmap);
        }
    }

    @Implements(android.opengl.GLUtils.class)
    public static class ShadowUploadGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A later upload to the same texture id replaces the earlier bitmap.
            ShadowDrawGLES20.uploads.put(ShadowDrawGLES20.bound.get(), bitmap);
        }
    }

    /** An ImageReader image keeps its RGBA pixels in one plane whose rows are padded by 16 bytes, all but the last. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPlaneImage extends org.robolectric.shadows.ShadowImageReader.ShadowSurfaceImage {
        /**
         * The image being built, passed to the plane constructor as its outer instance.
         */
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            // Four bytes per RGBA pixel plus 16 padding bytes; for width 176 the stride is 720.
            int stride = getWidth() * 4 + 16;
            // SurfacePlane is a hidden nested type, so the one-element array is built by
            // reflection.
            Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = java.lang.reflect.Array.newInstance(planeType, 1);
            // The arguments are the owning image, the row stride, a pixel stride of 4 and the
            // buffer. Every row but the last takes a full stride and the last row only width*4
            // bytes; for 176*320 that is 720*319 + 704 = 230,384 bytes.
            java.lang.reflect.Array.set(planes, 0, ReflectionHelpers.callConstructor(planeType,
                    ReflectionHelpers.ClassParameter.from(image.getClass(), image), ReflectionHelpers.ClassParameter.from(int.class, stride),
                    ReflectionHelpers.ClassParameter.from(int.class, 4), ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(stride * (getHeight() - 1) + getWidth() * 4))));
            return planes;
        }
    }

    /** The audio service accepts the playback-capture policy of a projection that may capture audio. */
    @Implements(android.media.AudioManager.class)
    public static class ShadowPolicyAudioManager extends org.robolectric.shadows.ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(android.media.audiopolicy.AudioPolicy policy) {
            // Marks the policy registered and returns 0, so the registration succeeds.
            policy.setRegistration("playback-capture");
            return 0;
        }
    }

    /**
     * The result Intent of the system's screen-capture consent: it carries the projection token,
     * here one that logs each call into calls and keeps the system's callback in callback[0].
     */
    public static android.content.Intent projectionIntent(List<String> calls, Object[] callback) {
        // The binder returned by asBinder and carried in the extra.
        android.os.Binder binder = new android.os.Binder();
        Object token = java.lang.reflect.Proxy.newProxyInstance(android.media.projection.IMediaProjection.class.getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    // start receives the system's callback as its first argument; it is kept so a
                    // test can call onStop on it.
                    if (method.getName().equals("start")) callback[0] = args[0];
                    if (method.getName().equals("asBinder")) return binder;
                    // Returns the flags it was given, unchanged.
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    Class<?> type = method.getReturnType();
                    // Every other method returns true for boolean, 0 for int and null for anything
                    // else, including void.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // With the proxy attached under the interface descriptor, queryLocalInterface on the
        // binder returns the proxy itself.
        binder.attachInterface((android.os.IInterface) token, "android.media.projection.IMediaProjection");
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new android.content.Intent().putExtras(extras);
    }

    /** Records what a capture reports, as "onStart 0", "onInfo 10 176*320", "video 7 ...". */
    public static class Recorder implements IScreenCaptureCallbackListener {
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds a copy of just the delivered range, offset to offset+length.
         */
        public final List<byte[]> audio = Collections.synchronizedList(new ArrayList<>());
        public volatile Bitmap screenshot;

        @Override public void onStart(int source) {
            events.add("onStart " + source);
        }

        @Override public void onStop(int source) {
            events.add("onStop " + source);
        }

        @Override public void onInfo(int code, String info) {
            events.add("onInfo " + code + " " + info);
        }

        @Override public void onVideoDataCallback(ByteBuffer data, int width, int height, int nalType, long pts) {
            // For example, a 9-byte frame of type 1 at 0*0 gives "video 1 0*0 9"; null data shows
            // as -1, and " config" is appended when pts is 0.
            events.add("video " + nalType + " " + width + "*" + height + " " + (data == null ? -1 : data.remaining()) + (pts == 0 ? " config" : ""));
        }

        @Override public void onAudioDataCallback(byte[] data, int offset, int length, int type) {
            audio.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
            events.add("audio " + type);
        }

        @Override public void onScreenshot(int requestId, Bitmap bitmap) {
            screenshot = bitmap;
            events.add("screenshot " + requestId);
        }

        public long count(String prefix) {
            // The stream is read under the list's lock, because a synchronized list does not lock
            // iteration itself.
            synchronized (events) {
                return events.stream().filter(e -> e.startsWith(prefix)).count();
            }
        }
    }
}
