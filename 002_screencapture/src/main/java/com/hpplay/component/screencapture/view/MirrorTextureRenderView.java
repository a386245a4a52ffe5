/*
 * Renders a mirror texture on a TextureView. The EGL-context constructors build a GlRenderer for
 * the video size and rotation and give it to a MirrorEglCore in render-when-dirty mode. When the
 * SurfaceTexture becomes available, it is wrapped in a Surface and handed to the core with the
 * stored EGL context, and the core is started. The AttributeSet constructors leave renderer and
 * core null, so the texture setters ignore calls and the listener is never registered.
 */
package com.hpplay.component.screencapture.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.egl.MirrorEglCore;
import com.hpplay.component.screencapture.egl.GlRenderer;
import com.hpplay.component.screencapture.egl.MirrorTextureRender;

public class MirrorTextureRenderView extends TextureView implements MirrorRenderable {
    private static final String TAG = "MirrorTextureRenderView";
    private MirrorEglCore mMirrorEglCore;
    private MirrorTextureRender mMirrorRender;
    private EGLContext mEglContext;

    public MirrorTextureRenderView(Context context, EGLContext mEglContext, int vWidth, int vHeight) {
        this(context, mEglContext, vWidth, vHeight, 0);
    }

    public MirrorTextureRenderView(Context context, EGLContext mEglContext, int vWidth, int vHeight, int zRotation) {
        this(context, null);
        this.mEglContext = mEglContext;
        mMirrorRender = new GlRenderer(vWidth, vHeight, zRotation);
        // Must follow the mMirrorRender assignment, because init passes the renderer to the core.
        init();
    }

    public MirrorTextureRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        mMirrorEglCore = new MirrorEglCore();
        mMirrorEglCore.setRenderer(mMirrorRender);
        mMirrorEglCore.setRenderMode(MirrorEglCore.RENDER_MODE_WHEN_DIRTY);
        // The listener is registered only in init, so only views built with an EGL context ever
        // start rendering.
        setSurfaceTextureListener(surfaceTextureListener);
    }

    SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            CLog.i(TAG, ">>>>>onSurfaceTextureAvailable>>>>>");
            if (mMirrorEglCore != null) {
                // A new Surface is made for each available SurfaceTexture, and the core receives
                // it together with the stored context.
                final Surface s = new Surface(surface);
                mMirrorEglCore.setSurfaceAndContext(s, mEglContext);
                mMirrorEglCore.start();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only logs; the GlRenderer keeps the video size given at construction.
            CLog.i(TAG, ">>>>>onSurfaceTextureSizeChanged>>>>>");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            CLog.i(TAG, ">>>>>onSurfaceTextureDestroyed>>>>>");
            // Returning true lets TextureView release the SurfaceTexture, which nothing else does.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // TextureView calls this each time the SurfaceTexture gets a new frame, so this logs
            // once per frame.
            CLog.i(TAG, ">>>>>onSurfaceTextureUpdated>>>>>");
        }
    };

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
}
