/*
 * Hosts a mirror render view in a RelativeLayout. When showMirror is called, it builds the
 * TextureView or SurfaceView variant according to renderViewType. The new view is added on the
 * main thread after removeAllViews, through the main executor on API 28 and above or a main-looper
 * Handler below that. Texture id, matrix and render requests are forwarded to the render view.
 * hide releases its EGL core and sets the layout to GONE.
 */
package com.hpplay.component.screencapture.view;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.hpplay.component.common.utils.CLog;

public class SecondMirrorView extends RelativeLayout{

    private static final String TAG = "SecondMirrorView";
    /**
     * Any value other than TYPE_TEXTURE selects the SurfaceView variant.
     */
    private int renderViewType = TYPE_SURFACE;
    private boolean hidden;
    private Context context;
    private MirrorRenderable renderView;

    public static final int TYPE_SURFACE = 1;
    public static final int TYPE_TEXTURE = 2;

    public SecondMirrorView(Context context) {
        this(context, null);
    }

    public SecondMirrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecondMirrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Takes effect at the next showMirror; an existing render view is not replaced.
     */
    public void setRenderViewType(int renderViewType) {
        this.renderViewType = renderViewType;
    }

    /**
     * Returns null until showMirror has run; callers receive the MirrorRenderable as a plain
     * Object.
     */
    public Object getRenderView() {
        return renderView;
    }

    public void showMirror(EGLContext eglContext, int vWidth, int vHeight) {
        hidden=false;
        setVisibility(View.VISIBLE);
        // A fresh render view, with its own EGL core, is built on every call, and the previous one
        // is removed from the layout below.
        if (renderViewType == TYPE_TEXTURE) {
            renderView = new MirrorTextureRenderView(this.context, eglContext, vWidth, vHeight);
        } else {
            renderView = new MirrorSurfaceRenderView(this.context, eglContext, vWidth, vHeight);
        }
        removeAllViews();
        // Adding is posted to the main thread, so the view is attached, and its surface created,
        // only when the posted task runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.context.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    addRenderView();
                }
            });
        } else {
            new Handler(this.context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addRenderView();
                }
            });
        }
    }

    private void addRenderView() {
        try {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // The cast holds because both MirrorRenderable implementations are Views. A failure is
            // logged and the layout stays empty.
            addView((View) renderView, params);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    public void setTexMatrix(float[] texMatrix) {
        if (renderView != null) {
            renderView.setTexMatrix(texMatrix);
        }
    }

    public void setTextureId(int textureID) {
        if (renderView != null) {
            renderView.setTextureId(textureID);
        }
    }

    public void resumeRendering() {
        if (renderView != null && renderView.getMirrorEglCore() != null) {
            // Asks the core to draw once, which render-when-dirty mode needs for each new frame.
            renderView.getMirrorEglCore().requestRender();
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void hide() {
        hidden=true;
        if (renderView != null && renderView.getMirrorEglCore() != null) {
            // Releases the EGL core but keeps renderView, so a later showMirror is needed to
            // render again.
            renderView.getMirrorEglCore().release();
        }
        setVisibility(View.GONE);
    }
}
