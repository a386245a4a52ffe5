/*
 * Runs on the render thread of MirrorEglCore, which calls this object's FrameRenderer callbacks
 * with the context current. onCreate makes the external texture and input Surface and hands the
 * Surface to the owner. onChange records the output size. onDraw latches the newest screen frame,
 * and onRender composes the picture, watermark, screenshots, I420 read-back and second view.
 * Setters called from other threads only write volatile fields or queue requests and then call
 * requestRender. The render thread picks these up, so GL objects are only touched where the
 * context is current. When rendering stops, the input Surface and SurfaceTexture are released and
 * the owner gets onExit.
 */
package com.hpplay.component.screencapture.egl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.ReleaseListener;
import com.hpplay.component.screencapture.view.SecondMirrorView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The video path of a capture: the virtual display draws into the Surface this renderer hands out
 * through RenderCallback.onStart (an external texture), and each frame is drawn, turned by the
 * rotation, into the output surface (the encoder's input, an ImageReader, or a plain texture whose
 * pixels are read back as I420 for "yuv_i420"). It also draws the hidden-screen bitmap and the
 * watermark, feeds the second mirror view and takes screenshots.
 */
public class MirrorRenderer extends MirrorEglCore implements FrameRenderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "MirrorRenderer";
    /**
     * The nalType value the callback interface reserves for raw pictures.
     */
    private static final int NAL_RAW = 255;

    public interface RenderCallback {
        void onStart(Surface inputSurface);

        void onExit();
    }

    /**
     * A pending screenshot, created on the caller's thread and handled on the render thread.
     */
    private static class ScreenshotRequest {
        float ratio;
        int id;
        IScreenCaptureCallbackListener listener;
    }

    private final int width, height;
    private final RenderCallback callback;
    private final GlRenderer screenDrawer, bitmapDrawer, watermarkDrawer;
    /**
     * Filled by SurfaceTexture.getTransformMatrix for every latched frame; the second view gets a
     * copy of it.
     */
    private final float[] textureMatrix = new float[16];
    /**
     * A lock-free queue, because requests are added from any thread and drained on the render
     * thread.
     */
    private final ConcurrentLinkedQueue<ScreenshotRequest> screenshots = new ConcurrentLinkedQueue<>();
    /**
     * Never null, so the endsWith test in onRender needs no null check.
     */
    private volatile String encodeType = "";
    private volatile int frameRate = 30;
    /**
     * The dirty flags are set on the caller's thread and cleared on the render thread just before
     * the bitmaps are uploaded.
     */
    private volatile boolean framesPaused, hidden, hiddenDirty, watermarkShown, watermarkDirty;
    private volatile Bitmap hiddenBitmap, watermarkBitmap;
    private volatile Rect watermarkRect;
    private volatile float watermarkX, watermarkY;
    private volatile IScreenCaptureCallbackListener listener;
    private volatile SecondMirrorView secondMirrorView;
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;
    /**
     * outWidth and outHeight are the output surface size from onChange. Watermark placement,
     * read-back and screenshot sizes all use these, not the capture size.
     */
    private int screenTexture, hiddenTexture, watermarkTexture, outWidth, outHeight;

    public MirrorRenderer(int width, int height, int rotation, int renderMode, boolean pictureAdjust, Surface outputSurface, RenderCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        // Only the screen drawer is turned by rotation and letterboxed when pictureAdjust is set.
        // The bitmap drawers are unrotated and fill the viewport.
        screenDrawer = new GlRenderer(width, height, rotation);
        screenDrawer.fit = pictureAdjust;
        bitmapDrawer = new GlRenderer(width, height, 0, GLES20.GL_TEXTURE_2D);
        bitmapDrawer.fit = false;
        watermarkDrawer = new GlRenderer(width, height, 0, GLES20.GL_TEXTURE_2D);
        watermarkDrawer.fit = false;
        // With clear off, the watermark is drawn over the picture instead of wiping it.
        watermarkDrawer.clear = false;
        // Bitmaps are uploaded top row first: flip t.
        float[] flip = new float[16];
        Matrix.setIdentityM(flip, 0);
        // Sets t' = 1 - t: texture coordinate 0 samples row 1 and 1 samples row 0, so a bitmap
        // stored top row first shows upright.
        flip[5] = -1f;
        flip[13] = 1f;
        bitmapDrawer.setTextureMatrix(flip);
        watermarkDrawer.setTextureMatrix(flip);
        setSurface(outputSurface);
        setRenderer(this);
        setRenderMode(renderMode);
        // The fully qualified name is needed because the nested RenderCallback interface hides the
        // egl package type of the same name.
        setFrameListener(new com.hpplay.component.screencapture.egl.RenderCallback() {
            @Override
            public void onRenderStopped() {
                renderStopped();
            }
        });
    }

    public void setEncodeType(String type) {
        // A null type is stored as "", so onRender's endsWith check never sees null.
        encodeType = type == null ? "" : type;
    }

    public void setFrameRate(int fps) {
        // Kept for getFrameRate and passed on to the base class through setFps.
        frameRate = fps;
        setFps(fps);
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setBitrate(int bitrate) {
        CLog.i(TAG, "bitrate " + bitrate);
    }

    public void setMirrorMode(String mode) {
        CLog.i(TAG, "mirror mode " + mode);
    }

    /**
     * Receives the I420 frames of "yuv_i420".
     */
    public void setCallbackListener(IScreenCaptureCallbackListener listener) {
        this.listener = listener;
    }

    /**
     * The bitmap is drawn into rect (pixels of the output, top-left origin) moved by (x, y).
     */
    public void setWatermark(Bitmap bitmap, Rect rect, float x, float y, int global) {
        // Each field is written before the volatile watermarkDirty flag. Once the render thread
        // reads the flag as true, it is sure to see the new bitmap, rect and offsets.
        watermarkBitmap = bitmap;
        watermarkRect = rect;
        watermarkX = x;
        watermarkY = y;
        watermarkDirty = true;
        // Asks for a frame, so the change shows even while the screen sends no new frames.
        requestRender();
    }

    public void showWatermark() {
        watermarkShown = true;
        requestRender();
    }

    public void hideWatermark() {
        watermarkShown = false;
        requestRender();
    }

    /**
     * Frames keep being sent, showing the bitmap (black without one) instead of the screen.
     */
    public void hideMirrorScreen(Bitmap bitmap) {
        hiddenBitmap = bitmap;
        // hiddenDirty is raised before hidden, so the first hidden frame uploads the new bitmap.
        hiddenDirty = true;
        hidden = true;
        requestRender();
    }

    public void showMirrorScreen() {
        hidden = false;
        requestRender();
    }

    public boolean isMirrorHidden() {
        return hidden;
    }

    /**
     * While paused the picture stays on the last screen frame.
     */
    @Override
    public void setPaused(boolean paused) {
        framesPaused = paused;
        super.setPaused(paused);
    }

    public boolean isPaused() {
        return framesPaused;
    }

    /**
     * Call on the main thread once the renderer has started: the view shows this renderer's
     * screen texture through its own context shared with this one.
     */
    public void setSecondMirrorView(SecondMirrorView view) {
        // The context is only asked for once the base class has a render thread; before that the
        // call returns and nothing is shown.
        EGLContext context = renderThread == null ? null : getEglContext();
        if (view == null || context == null) return;
        secondMirrorView = view;
        view.showMirror(context, width, height);
    }

    /**
     * The picture scaled by ratio ("0.5" gives half size; 1 when it does not parse) goes to
     * listener.onScreenshot(requestId, bitmap) from the render thread with the next frame.
     */
    public void screenShot(String ratio, int requestId, IScreenCaptureCallbackListener listener) {
        if (listener == null) return;
        ScreenshotRequest request = new ScreenshotRequest();
        try {
            // A ratio that does not parse as a float falls back to 1.
            request.ratio = Float.parseFloat(ratio);
        } catch (Exception e) {
            request.ratio = 1f;
        }
        // The negated test also catches NaN, which every comparison fails. Example: "0", "-2" or
        // "NaN" all become 1.
        if (!(request.ratio > 0f)) request.ratio = 1f;
        request.id = requestId;
        request.listener = listener;
        screenshots.add(request);
        requestRender();
    }

    /**
     * Stops the render thread; the listener is told once it has let go of the output surface.
     */
    public void release(ReleaseListener listener) {
        SecondMirrorView view = secondMirrorView;
        // The field is cleared before the view is hidden, so a frame still being rendered no
        // longer hands textures to it.
        secondMirrorView = null;
        if (view != null) view.hide();
        setEncoder(listener);
        release();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Called on whatever thread the SurfaceTexture posts to, so it only asks the render thread
        // for a frame.
        requestRender();
    }

    @Override
    public void onCreate() {
        screenTexture = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(screenTexture);
        // Frames from the producer of inputSurface arrive at the capture size, width x height.
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(this);
        inputSurface = new Surface(surfaceTexture);
        screenDrawer.onCreate();
        screenDrawer.setTextureId(screenTexture);
        bitmapDrawer.onCreate();
        watermarkDrawer.onCreate();
        Matrix.setIdentityM(textureMatrix, 0);
        // Called last, once every drawer has its program, so frames drawn into the handed-out
        // Surface always find a ready renderer.
        callback.onStart(inputSurface);
    }

    @Override
    public void onChange(int w, int h) {
        // A zero or negative size falls back to the capture size.
        outWidth = w > 0 ? w : width;
        outHeight = h > 0 ? h : height;
        screenDrawer.onChange(outWidth, outHeight);
        bitmapDrawer.onChange(outWidth, outHeight);
    }

    @Override
    public void onDraw() {
        if (framesPaused || surfaceTexture == null) return;
        // updateTexImage must run on the thread whose context owns screenTexture; it latches the
        // newest frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        // setTextureMatrix copies the array, so the later getTransformMatrix writes here do not
        // affect what is being drawn.
        screenDrawer.setTextureMatrix(textureMatrix);
    }

    @Override
    public void onRender() {
        // Bitmap changes made since the last frame are uploaded before drawing, so they show in
        // this frame.
        uploadBitmaps();
        drawPicture();
        if (watermarkShown && watermarkTexture > 0 && watermarkRect != null) {
            Rect r = watermarkRect;
            // GL puts the viewport origin at the bottom-left, and the rect's at the top-left.
            // Example: outHeight 720, top 10, y 0, height 50 gives a bottom of 720 - 10 - 0 - 50 =
            // 660.
            GLES20.glViewport(r.left + (int) watermarkX, outHeight - r.top - (int) watermarkY - r.height(), r.width(), r.height());
            GLES20.glEnable(GLES20.GL_BLEND);
            // Standard alpha blending, so transparent parts of the watermark bitmap leave the
            // picture visible.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            watermarkDrawer.onRender();
            GLES20.glDisable(GLES20.GL_BLEND);
            // Restores the full viewport for what follows in this frame and for the next frame.
            GLES20.glViewport(0, 0, outWidth, outHeight);
        }
        ScreenshotRequest request;
        while ((request = screenshots.poll()) != null) takeScreenshot(request);
        IScreenCaptureCallbackListener frameListener = listener;
        // Any type ending in "yuv_i420" turns on read-back. It reads the framebuffer just drawn,
        // watermark included, and stamps it with a time in microseconds.
        if (encodeType.endsWith("yuv_i420") && frameListener != null && !framesPaused) {
            byte[] i420 = rgbaToI420(readPixels(outWidth, outHeight), outWidth, outHeight);
            frameListener.onVideoDataCallback(ByteBuffer.wrap(i420), outWidth, outHeight, NAL_RAW, System.nanoTime() / 1000);
        }
        SecondMirrorView view = secondMirrorView;
        if (view != null && !view.isHidden()) {
            // The view draws the same screen texture through its shared context; the matrix is
            // copied because textureMatrix is overwritten on each frame.
            view.setTextureId(screenTexture);
            view.setTexMatrix(textureMatrix.clone());
            view.resumeRendering();
        }
    }

    private void drawPicture() {
        // With no hidden bitmap, hiddenTexture is 0 and bitmapDrawer draws nothing, so the clear
        // here is what makes the frame black.
        if (hidden) {
            bitmapDrawer.setTextureId(hiddenTexture);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            bitmapDrawer.onRender();
        } else {
            screenDrawer.onRender();
        }
    }

    private void uploadBitmaps() {
        if (hiddenDirty) {
            hiddenDirty = false;
            // The old texture is deleted before the replacement is made; deleteTexture ignores an
            // id of 0.
            GlUtil.deleteTexture(hiddenTexture);
            hiddenTexture = upload(hiddenBitmap);
        }
        if (watermarkDirty) {
            watermarkDirty = false;
            GlUtil.deleteTexture(watermarkTexture);
            watermarkTexture = upload(watermarkBitmap);
            // The watermark drawer's id is set only here, while the hidden texture id is handed to
            // bitmapDrawer on every hidden frame in drawPicture.
            watermarkDrawer.setTextureId(watermarkTexture);
        }
    }

    private static int upload(Bitmap bitmap) {
        // A null or recycled bitmap gives 0, which the drawers treat as nothing to draw.
        if (bitmap == null || bitmap.isRecycled()) return 0;
        int texture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        // Uploads into the texture that createTexture left bound; unbinding afterwards keeps later
        // binds in this context from picking it up.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    private void takeScreenshot(ScreenshotRequest request) {
        // Example: output 1280x720 at ratio 0.5 gives 640x360. Math.max keeps a tiny ratio at
        // least 1x1.
        int w = Math.max(1, Math.round(outWidth * request.ratio));
        int h = Math.max(1, Math.round(outHeight * request.ratio));
        FramebufferCapture capture = new FramebufferCapture();
        try {
            capture.startCapture(w, h);
            capture.bindFramebuffer();
            // The picture is drawn again between bindFramebuffer and unbindFramebuffer, and read
            // back at w x h.
            drawPicture();
            ByteBuffer pixels = readPixels(w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
            android.graphics.Matrix flip = new android.graphics.Matrix();
            // GL returns rows bottom-up, so the bitmap is flipped vertically to put the top row
            // first.
            flip.preScale(1f, -1f);
            request.listener.onScreenshot(request.id, Bitmap.createBitmap(bitmap, 0, 0, w, h, flip, false));
        } catch (Exception e) {
            CLog.w(TAG, e);
        } finally {
            capture.unbindFramebuffer();
            capture.release();
            // In finally, so the next frame draws at the full output size even after a failure.
            GLES20.glViewport(0, 0, outWidth, outHeight);
        }
    }

    private static ByteBuffer readPixels(int w, int h) {
        // 4 bytes per RGBA pixel. Example: 1280x720 needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        return pixels;
    }

    /**
     * BT.601 limited range; rgba rows run bottom-up (as GL reads them), I420 rows top-down.
     */
    static byte[] rgbaToI420(ByteBuffer rgba, int w, int h) {
        // Chroma planes are half size, rounded up. Example: w 5, h 3 gives cw 3, ch 2 and an
        // output of 15 + 12 = 27 bytes.
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        byte[] out = new byte[w * h + 2 * cw * ch];
        int uBase = w * h, vBase = uBase + cw * ch;
        for (int y = 0; y < h; y++) {
            // Reads source row h-1-y, so the bottom-up GL rows come out top-down.
            int src = (h - 1 - y) * w * 4;
            for (int x = 0; x < w; x++, src += 4) {
                int r = rgba.get(src) & 0xff, g = rgba.get(src + 1) & 0xff, b = rgba.get(src + 2) & 0xff;
                // Example: white (255,255,255) gives (56100 + 128) >> 8 + 16 = 235, and black
                // gives 16.
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each chroma sample comes from the top-left pixel of its 2x2 block, without
                // averaging. White gives U = V = 128.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * cw + x / 2;
                    out[uBase + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[vBase + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private void renderStopped() {
        try {
            // Errors while releasing are only logged, so the fields are still cleared and onExit
            // is still sent.
            if (inputSurface != null) inputSurface.release();
            if (surfaceTexture != null) surfaceTexture.release();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        inputSurface = null;
        surfaceTexture = null;
        if (callback != null) callback.onExit();
    }
}
