/*
 * Drives frame rendering on a dedicated thread that owns its own EGL context, created from the
 * context passed to setSurfaceAndContext, and draws into a window Surface. Callers set the
 * renderer, surface, context and frame listener, then call start. On the thread,
 * FrameRenderer.onCreate and onChange run once, then onDraw and onRender run each frame. Frames
 * are drawn either continuously, paced to fps, or on requestRender signals when the mode is
 * RENDER_MODE_WHEN_DIRTY. release asks the thread to stop. The thread then frees its EGL surfaces,
 * calls onRenderStopped on the listener and finally calls onRelease on the encoder.
 */
package com.hpplay.component.screencapture.egl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.EncodeSizeUtils;
import com.hpplay.component.screencapture.encode.ReleaseListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(21)
public class MirrorEglCore {
    private static final String TAG = "MirrorEglCore";

    public static final int RENDER_MODE_WHEN_DIRTY = 0;
    public static final int RENDER_MODE_CONTINUOUSLY = 1;
    /**
     * Read by the render thread on every loop pass, so a change takes effect on the next frame.
     */
    private int                    renderMode     = RENDER_MODE_CONTINUOUSLY;
    protected EGLContext           eglContext;
    protected RenderThread         renderThread;
    protected FrameRenderer        renderer;
    protected RenderCallback       frameListener;
    protected ReleaseListener      encoder;
    private   Surface              surface;
    /**
     * Turned into frameIntervalMs and frameIntervalNanos by RenderThread.updateFrameInterval.
     */
    private   int                  fps            = 30;//默认30帧
    private boolean paused;

    public void setFps(int fps) {
        CLog.i(TAG, "======setFps==" + this.fps + " isPauseEncoder :" + paused);
        if (renderThread != null) {
            // The interval is only recomputed when a thread exists and the value changed; before
            // start, the thread constructor reads the stored value.
            if (this.fps != fps) {
                this.fps = fps;
                renderThread.updateFrameRate();
            }
        } else {
            this.fps = fps;
        }
    }

    /**
     * Recomputes the interval, then wakes a thread waiting in when-dirty mode so a frame is drawn
     * at the new rate.
     */
    public void updateFps() {
        if (renderThread != null) {
            CLog.i(TAG, "=======updateFps requestRender====");
            renderThread.updateFrameRate();
            requestRender();
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void start() {
        // The listener is copied into the thread here, so setFrameListener has to be called before
        // start; later calls do not reach the running thread.
        renderThread = new RenderThread(new WeakReference<>(this));
        renderThread.setFrameListener(frameListener);
        // Makes the first loop pass call renderer.onCreate and create the window surface.
        renderThread.createPending = true;
        renderThread.start();
    }

    public void setRenderer(FrameRenderer renderer) {
        this.renderer = renderer;
    }


    public void setRenderMode(int renderMode) {
        CLog.i(TAG, "++++++++++++++++renderMode+++++++++++++++++" + renderMode);
        // Requires setRenderer to have been called first.
        if (this.renderer == null) {
            throw new RuntimeException("must set render before");
        }
        this.renderMode = renderMode;
    }

    public boolean isRenderModeWhenDirty() {
        return RENDER_MODE_WHEN_DIRTY == renderMode;
    }

    public void setSurfaceAndContext(Surface surface, EGLContext eglContext) {
        this.surface = surface;
        this.eglContext = eglContext;
    }

    public void setFrameListener(RenderCallback frameListener) {
        this.frameListener = frameListener;
    }

    public void setEncoder(ReleaseListener encoder) {
        this.encoder = encoder;
    }


    private static class RenderThread extends Thread {
        private       RenderCallback         frameListener;
        /**
         * Set by signalRender before it notifies waitLock, so a signal sent before the thread
         * starts waiting is not lost.
         */
        private final AtomicBoolean          frameReady     = new AtomicBoolean();
        private final Object                 waitLock = new Object();
        /**
         * Used only for the timed wait in waitForNextFrame, which limits the frame rate in
         * when-dirty mode.
         */
        private final Object                 fpsLock        = new Object();
        private volatile boolean      stopRequested  = false;
        private boolean               createPending  = false;
        /**
         * onChange is delivered only while this is true and is cleared after one call.
         */
        private boolean               sizeChangePending  = false;
        /**
         * False until the first frame has been drawn; until then the loop draws without waiting
         * for a signal.
         */
        private boolean               rendered  = false;
        private WeakReference<MirrorEglCore> ownerRef;
        private EglCore eglCore     = null;
        private int surfaceWidth;
        private int surfaceHeight;
        /**
         * Whole milliseconds between frames; frameIntervalNanos holds the fractional remainder and
         * is passed with it to sleep and wait.
         */
        private int    frameIntervalMs    = 33;
        private int    frameIntervalNanos = 0;

        @SuppressLint("NewApi")
        private EGLSurface eglSurface    = EGL14.EGL_NO_SURFACE;
        /**
         * Time of the last drawn frame, used to measure how long to wait before the next one.
         */
        private long       lastFrameTimeMs    = 0;
        private long       frameStartMs    = 0;
        private long       fpsWindowStartMs;
        private int        frameCount; //累计帧数
        /**
         * A 1x1 offscreen surface that keeps the context current before the window surface exists,
         * since renderer.onCreate runs before createWindowSurface.
         */
        private EGLSurface pbufferSurface;

        public RenderThread(WeakReference<MirrorEglCore> weakReference) {
            super("MirrorEglCore");
            ownerRef = weakReference;
            updateFrameInterval();
        }

        public void updateFrameRate() {
            updateFrameInterval();

        }

        public void setFrameListener(RenderCallback frameListener) {
            this.frameListener = frameListener;

        }

        @Override
        public void run() {
            super.run();
            // sizeChangePending starts true so onChange fires once, right after onCreate has
            // queried the window size. stopRequested is left as it is: a release() before this
            // point must still stop the loop.
            rendered = false;
            sizeChangePending = true;
            try {
                // If the owner has already been collected, get() returns null and the outer catch
                // ends the thread.
                eglCore = new EglCore(ownerRef.get().eglContext, EglCore.FLAG_TRY_GLES3);
                pbufferSurface = eglCore.createOffscreenSurface(1, 1);
                eglCore.makeCurrent(pbufferSurface);
                CLog.i(TAG, "egl core start running");
                try {
                    while (true) {
                        if (stopRequested) {
                            break;
                        }
                        dispatchOnCreate();
                        dispatchOnChange(surfaceWidth, surfaceHeight);
                        if (rendered) {
                            // In when-dirty mode each pass blocks until requestRender, then calls
                            // onDraw, but it swaps only if at least one interval has passed since
                            // the last drawn frame.
                            if (ownerRef.get().renderMode == MirrorEglCore.RENDER_MODE_WHEN_DIRTY) {
                                synchronized (waitLock) {
                                    // Checking the flag under the lock avoids a lost wakeup: a
                                    // signal that arrives before this point has already set
                                    // frameReady, so the thread does not wait.
                                    if (!frameReady.get()) {
                                        waitLock.wait();
                                    }
                                }
                                frameReady.set(false);
                                dispatchOnDraw();
                                // At 30 fps (33 ms), a request 10 ms after the last frame waits
                                // about 23 ms and then skips drawing; the next request draws.
                                if (!waitForNextFrame()) {//根据设定的帧率延迟绘制，这里目的是限帧
                                    lastFrameTimeMs = System.currentTimeMillis();
                                    drawFrame();
                                }
                            } else if (ownerRef.get().renderMode == MirrorEglCore.RENDER_MODE_CONTINUOUSLY) {
                                //不断的绘制
                                lastFrameTimeMs = System.currentTimeMillis();
                                dispatchOnDraw();
                                drawFrame();
                                frameStartMs = System.currentTimeMillis();
                                // If drawing took longer than one interval, only the nanosecond
                                // remainder is slept, which also keeps the millisecond argument of
                                // the sleep below from going negative.
                                if (frameStartMs - lastFrameTimeMs > frameIntervalMs) {
                                    sleep(0, frameIntervalNanos);
                                    continue;
                                }
                                // At 30 fps, a frame that took 10 ms to draw sleeps 33 - 10 = 23
                                // ms plus about 333332 ns.
                                sleep(frameIntervalMs - (frameStartMs - lastFrameTimeMs), frameIntervalNanos);//这里是为限制到设定的帧率
                            } else {
                                CLog.i(TAG, "mRenderMode is wrong value");
                                break;
                            }
                        } else {
                            // The first frame is drawn at once in either mode; rendered then
                            // switches the loop to mode-specific pacing.
                            dispatchOnDraw();
                            drawFrame();
                            rendered = true;
                        }
                    }
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
                // Reached once the loop exits by stop, bad mode or exception: EGL is released on
                // each. The listener is cleared so it fires only once.
                releaseEgl();
                if (frameListener != null) {
                    frameListener.onRenderStopped();
                    frameListener = null;

                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            // The encoder is told last, after EGL is released and onRenderStopped has run;
            // owner.release does not clear encoder, so it is still set here.
            if (ownerRef.get() != null && ownerRef.get().encoder != null) {
                ownerRef.get().encoder.onRelease();
                ownerRef.get().encoder = null;
            }
            eglCore = null;
            ownerRef = null;

        }

        private void updateFrameInterval() {
            try {
                if (ownerRef != null && ownerRef.get() != null) {
                    // Integer division: fps 30 gives 33 ms. fps 0 throws ArithmeticException,
                    // which is caught, leaving the previous interval unchanged.
                    frameIntervalMs = 1000 / ownerRef.get().fps;
                    // Takes the fractional digits of the float quotient: fps 30 gives "33.333332",
                    // so "0.333332" times 1000000 gives about 333332 ns, which is always below one
                    // millisecond. fps 25 gives "40.0", so 0 ns.
                    String s = String.valueOf(1000f / ownerRef.get().fps).split("\\.")[1];
                    frameIntervalNanos = (int) (1000000 * Float.parseFloat("0." + s));
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }

        private boolean waitForNextFrame() throws InterruptedException {
            boolean skipFrame = false; //Check for frame skipping
            synchronized (fpsLock) {
                long curFrameTimeMs = System.currentTimeMillis();
                long elapsedFrameTimeMs = curFrameTimeMs - lastFrameTimeMs;
                // A clock that has gone back since the last call resets the reference to now, so
                // the elapsed time becomes 0 and a full interval is waited.
                if (curFrameTimeMs < frameStartMs) {
                    curFrameTimeMs = System.currentTimeMillis();
                    lastFrameTimeMs = curFrameTimeMs;
                    elapsedFrameTimeMs = curFrameTimeMs - lastFrameTimeMs;
                }
                frameStartMs = curFrameTimeMs;
                if (elapsedFrameTimeMs >= frameIntervalMs) {
                    skipFrame = false;
                } else {
                    // The timed wait acts as the frame-rate delay; true tells the caller to skip
                    // this draw.
                    fpsLock.wait(frameIntervalMs - elapsedFrameTimeMs, frameIntervalNanos);
                    skipFrame = true;
                }
            }
            return skipFrame;
        }

        private void dispatchOnCreate() {
            // Runs once, while the pbuffer is current, and only after a renderer exists; a null
            // renderer keeps createPending set so a later pass retries.
            if ((createPending) && (ownerRef.get().renderer != null)) {
                CLog.i(TAG, "  start draw onCreate ");
                createPending = false;
                ownerRef.get().renderer.onCreate();
                createWindowSurface(ownerRef.get().surface);
            }
        }

        public void createWindowSurface(Object surface) {
            // A second call throws; the loop's catch then ends rendering.
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                throw new IllegalStateException("surface already created");
            }
            eglSurface = eglCore.createWindowSurface(surface);
            surfaceWidth = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
            surfaceHeight = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
            CLog.d(TAG, String.format("createWindowSurface:size(%d,%d)", surfaceWidth, surfaceHeight));
        }

        private void dispatchOnDraw() {
            if (ownerRef.get().renderer != null) {
                ownerRef.get().renderer.onDraw();
            }
        }

        private void dispatchOnChange(int width, int height) {
            if ((sizeChangePending) && (ownerRef.get().renderer != null)) {
                CLog.i(TAG, "  start draw onChange    " + width + "   " + height);
                sizeChangePending = false;
                ownerRef.get().renderer.onChange(width, height);
            }
        }

        private void drawFrame() throws Exception {

            if ((ownerRef.get().renderer != null) && (eglCore != null)) {
                frameCount++;
                // Every 3 seconds it logs the average fps (frames divided by 3) and recomputes the
                // interval, so an fps change is applied even without setFps. Because
                // fpsWindowStartMs starts at 0, the first frame always triggers this.
                if ((System.currentTimeMillis() - fpsWindowStartMs) >= 3000L) {
                    fpsWindowStartMs = System.currentTimeMillis();
                    CLog.i(TAG, "  ---------- frame fps : " + frameCount / 3 + "  " + ownerRef.get().fps + "  mIntervalMs " + frameIntervalMs + "   " + frameIntervalNanos);
                    frameCount = 0;
                    updateFrameInterval();
                }
                if (frameIntervalMs >= 500) {
                    CLog.i(TAG, "  ---------- frame fps : " + frameCount + "  " + ownerRef.get().fps + "  mIntervalMs " + frameIntervalMs + "   " + frameIntervalNanos);
                }
                makeCurrent();//设置当前的渲染上下文
                ownerRef.get().renderer.onRender();
                // On the first frame, onRender runs twice before the swap.
                if (!rendered) {
                    ownerRef.get().renderer.onRender();
                }
                if (eglSurface == null) throw new Exception("  mEglSurface is null !!!");
                // The presentation timestamp is set for every encode mode except 2.
                if (EncodeSizeUtils.getEncodeMode() != 2) {
                    eglCore.setPresentationTime(eglSurface, System.nanoTime());
                }
                eglCore.swapBuffers(eglSurface);
            }
        }


        public void makeCurrent() {
            // Makes the window surface current on the calling thread and resets the viewport to
            // the surface size.
            if (eglSurface != null) {
                eglCore.makeCurrent(eglSurface);
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            }
        }

        public void signalRender() {
            try {
                frameReady.set(true);
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }

        public void requestStop() {
            // Signalling as well as setting the flag wakes a thread blocked in when-dirty mode, so
            // it reaches the stop check at the top of the loop.
            stopRequested = true;
            signalRender();
        }

        public void releaseEgl() {
            CLog.i(TAG, "egl core release");
            if (eglCore != null) {
                // Both the window surface and the 1x1 pbuffer are handed to EglCore to be released
                // together.
                eglCore.release(eglSurface, pbufferSurface);
            }
        }

        public EGLContext getEglContext() {
            if (eglCore != null) {
                return eglCore.getEglContext();
            }
            return null;
        }
    }


    public void requestRender() {
        if (renderThread != null) {
            renderThread.signalRender();
        }

    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }


    public void makeCurrent() {
        if(renderThread!=null){
            renderThread.makeCurrent();
        }

    }

    public EGLContext getEglContext() {
        return renderThread.getEglContext();
    }

    public void release() {
        if (renderThread != null) {
            // Stopping is asynchronous: the thread finishes its current pass and then releases
            // EGL. Because renderer is cleared here, the render thread's renderer null checks skip
            // any further callbacks during that pass.
            renderThread.requestStop();
        }

        eglContext = null;
        renderThread = null;
        renderer = null;
        frameListener = null;
    }
}
