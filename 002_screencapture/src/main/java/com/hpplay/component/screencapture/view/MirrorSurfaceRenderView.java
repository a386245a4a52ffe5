/*
 * Shows a mirror texture in a SurfaceView. The constructors that take an EGLContext build a
 * GlRenderer for the video size and rotation and hand it to a MirrorEglCore in render-when-dirty
 * mode. The AttributeSet constructors leave both renderer and core null, so setTextureId and
 * setTexMatrix do nothing there. When the holder reports the surface created, the core receives
 * that surface and the stored EGL context and is started.
 */
package com.hpplay.component.screencapture.view;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.egl.MirrorEglCore;
import com.hpplay.component.screencapture.egl.GlRenderer;
import com.hpplay.component.screencapture.egl.MirrorTextureRender;

public class MirrorSurfaceRenderView extends SurfaceView implements MirrorRenderable {
    private static final String TAG = "MirrorSurfaceRenderView";
    private MirrorEglCore mMirrorEglCore;
    private MirrorTextureRender mMirrorRender;
    private EGLContext mEglContext;

    public MirrorSurfaceRenderView(Context context, EGLContext mEglContext, int vWidth, int vHeight) {
        // Rotation defaults to 0.
        this(context, mEglContext, vWidth, vHeight, 0);
    }

    public MirrorSurfaceRenderView(Context context, EGLContext mEglContext, int vWidth, int vHeight, int zRotation) {
        this(context, null);
        this.mEglContext = mEglContext;
        mMirrorRender = new GlRenderer(vWidth, vHeight, zRotation);
        // Runs after mMirrorRender is assigned, because init passes the renderer to the core.
        init();
    }

    public MirrorSurfaceRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorSurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        mMirrorEglCore = new MirrorEglCore();
        mMirrorEglCore.setRenderer(mMirrorRender);
        // Frames are drawn only when requestRender is called, as SecondMirrorView.resumeRendering
        // does.
        mMirrorEglCore.setRenderMode(MirrorEglCore.RENDER_MODE_WHEN_DIRTY);
        getHolder().addCallback(callback);
    }

    @Override
    public void setTextureId(int id) {
        if (mMirrorRender != null)
            mMirrorRender.setTextureId(id);
    }

    @Override
    public void setTexMatrix(float[] matrix) {
        if (mMirrorRender != null)
            mMirrorRender.setTextureMatrix(matrix);
    }

    @Override
    public MirrorEglCore getMirrorEglCore() {
        return mMirrorEglCore;
    }

    public SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            CLog.i(TAG, ">>>>>surfaceCreated>>>>>");
            Surface surface = holder.getSurface();
            if (mMirrorEglCore != null) {
                // Rendering can start only once a surface exists; the stored EGL context is passed
                // along with it.
                mMirrorEglCore.setSurfaceAndContext(surface, mEglContext);
                mMirrorEglCore.start();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            CLog.i(TAG, ">>>>>surfaceChanged>>>>>");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only logs; releasing the core is left to SecondMirrorView.hide.
            CLog.i(TAG, ">>>>>surfaceDestroyed>>>>>");
        }
    };
}
