/*
 * Shows a supplied view on a secondary display as a Presentation owned by an activity, and tears
 * itself down when that activity is destroyed or the display goes away. The three-argument
 * constructor registers application-wide activity lifecycle callbacks. destroyScreen undoes that
 * registration, removes the view from its parent on the UI thread, dismisses the dialog and tells
 * the MirrorListener. On Android O and later showScreen shows the presentation itself, while below
 * O showing is left to the listener and dismissScreen dismisses and notifies it.
 */
package com.hpplay.component.screencapture.display;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hpplay.component.common.utils.CLog;

@TargetApi(17)
public class ExpansionMirrorScreen extends Presentation {
    private static final String TAG = "ExpansionMirrorScreen";
    private Activity activity;
    private MirrorListener listener;

    private View contentView;
    /**
     * Set when destroyScreen runs and never reset; ScreenCastDisplayListener builds a new screen
     * instead of reusing one that reports destroyed.
     */
    private boolean destroyed;

    public ExpansionMirrorScreen(Context context, Display display, View view) {
        super(context, display);
        this.activity = (Activity) context;
        this.contentView = view;

        // The lifecycleCallbacks field initializer runs right after super() and before this body,
        // so the field is already set when it is registered below.
        CLog.i(TAG, "------- ExpansionScreen ---- " + (contentView == null));
        // 注册Activity 生命周期回调，Activity 销毁时一并销毁扩展屏
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * 生命周期回调
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            CLog.i(TAG, " onActivityCreated ");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            CLog.i(TAG, " onActivityStarted ");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            CLog.i(TAG, " onActivityResumed ");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            CLog.i(TAG, " onActivityPaused ");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            CLog.i(TAG, " onActivityStopped ");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            CLog.i(TAG, " onActivitySaveInstanceState ");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // These callbacks fire for every activity in the application, so only the owning
            // activity's destruction, matched by hash code, destroys the screen. The null check
            // skips events arriving after destroyScreen has cleared activity.
            if (ExpansionMirrorScreen.this.activity != null) {
                CLog.i(TAG, " onActivityDestroyed " + activity.hashCode() + " hash code " + ExpansionMirrorScreen.this.activity.hashCode());
                if (activity.hashCode() == ExpansionMirrorScreen.this.activity.hashCode()) {
                    destroyScreen();
                }
            }
        }
    };

    public ExpansionMirrorScreen(Context context, Display display, View view, int theme) {
        super(context, display, theme);
        this.activity = (Activity) context;
        this.contentView = view;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.i(TAG, "------- onCreate ---- " + (contentView == null) + " === " + hashCode());
        // setContentView throws if the view still has a parent, which is why destroyScreen removes
        // it from its parent.
        setContentView(contentView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is forwarded to the owning activity instead of closing the presentation, and it is
        // consumed even when no activity remains.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activity != null) {
                CLog.i(TAG, "------onKeyDown ----- ");
                activity.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setListener(MirrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDisplayRemoved() {
        super.onDisplayRemoved();
        CLog.i(TAG, "------- onDisplayRemoved ---- ");
        destroyScreen();
        activity = null;
    }

    public void showScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (listener != null) {
                listener.onScreenShow();
            }
        } else {
            // Showing a dialog for a finishing or destroyed activity fails, so those states are
            // skipped, as is a screen that is already visible.
            if (!isShowing() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                this.show();
            }
        }

    }

    public synchronized void dismissScreen() {
        // On O and later this method does nothing, so the presentation is hidden there through
        // destroyScreen or a direct dismiss().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (this.isShowing()) {
                this.dismiss();
            }
            if (listener != null) {
                listener.onScreenDismiss();
            }
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public synchronized void destroyScreen() {
        // Marked before any teardown step, so isDestroyed reports true even while the rest is
        // still running.
        destroyed = true;
        this.onStop();
        CLog.i(TAG, " onDestroy  ");
        try {
            if (activity != null) {
                // View removal is posted to the activity's UI thread because view hierarchies may
                // only be changed there. A view without a parent throws inside the runnable, and
                // that exception is only logged.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (contentView != null) {
                                CLog.i(TAG, " remove view in Presentation");
                                ((ViewGroup) contentView.getParent()).removeView(contentView);
                                contentView = null;
                            }
                        } catch (Exception e) {
                            CLog.w(TAG, e);
                        }
                    }
                });
                // Clearing activity makes a repeated call skip the removal and unregistering,
                // though the dismiss and listener notification below still run each time.
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                activity = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        if (this.isShowing()) {
            this.dismiss();
        }
        if (listener != null) {
            listener.onScreenDestroy();
        }
    }


    public interface MirrorListener {
        void onScreenShow();

        void onScreenDismiss();

        void onScreenDestroy();
    }
}
