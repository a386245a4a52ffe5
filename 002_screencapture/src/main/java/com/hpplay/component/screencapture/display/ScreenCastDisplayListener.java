/*
 * Tracks a single secondary display and builds an ExpansionMirrorScreen on it for the registered
 * activity and view. onDisplayAdded claims a new display id when none is tracked, and the next
 * onDisplayChanged for that id creates and shows the screen once. onDisplayRemoved for that id
 * releases the screen and frees tracking, and quit stops creation and also clears tracking. The
 * controller is held weakly, and each display callback returns early once it has been collected; a
 * failed creation resets the controller's encoder only while its restartCount is below 2.
 */
package com.hpplay.component.screencapture.display;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenCaptureController;

import java.lang.ref.WeakReference;

@TargetApi(17)
public class ScreenCastDisplayListener implements DisplayManager.DisplayListener {
    private static final String TAG = "ScreenCastDisplayListener";
    /**
     * True from the moment onDisplayAdded claims a display until onDisplayChanged attempts
     * creation for it.
     */
    private boolean pendingCreate = false;

    private int displayId = -1;
    boolean quitting = false;
    private WeakReference<ScreenCaptureController> screenCastRef;
    private WeakReference<Activity> activityRef;
    private ExpansionMirrorScreen mirrorScreen;
    private View contentView;

    public ScreenCastDisplayListener(ScreenCaptureController screenCapture) {
        screenCastRef = new WeakReference<>(screenCapture);
        CLog.i(TAG, "ScreenCastDisplayListener create");
    }

    /**
     * Must be called before the tracked display's first change, since onDisplayChanged reads
     * activityRef and contentView to build the screen.
     */
    public void setActivity(Activity activity, View view) {
        activityRef = new WeakReference<>(activity);
        this.contentView = view;
    }

    public void quit(boolean quit) {
        this.quitting = quit;
        // -1 means no display is tracked, so the next added display can be claimed.
        displayId = -1;
        pendingCreate = false;
        CLog.i(TAG, "------- quit -------  ");
    }


    public void dismissMirror() {
        try {
            // Hides the screen without destroying it, so isDestroyed stays false and
            // onDisplayChanged would keep this instance.
            if (mirrorScreen != null && mirrorScreen.isShowing()) {
                mirrorScreen.dismiss();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

    }

    public ScreenCaptureController getScreenCast() {
        if (null == screenCastRef) {
            CLog.i(TAG, "getReference Reference is null");
            return null;
        }
        ScreenCaptureController screenCast = screenCastRef.get();
        if (screenCast == null) {
            CLog.i(TAG, " getReference screenCast is null");
            return null;
        }
        CLog.i(TAG, "screenCast not null");
        return screenCast;
    }

    @Override
    public void onDisplayAdded(int id) {
        CLog.d(TAG, "onDisplayAdded id=" + id + " " + pendingCreate);
        ScreenCaptureController screenCast = getScreenCast();
        if (screenCast == null) {
            return;
        }
        // Example: with nothing tracked, display 5 is claimed; a display 7 added afterwards is
        // ignored until 5 is removed or quit is called.
        if (!pendingCreate && displayId == -1) {
            pendingCreate = true;
            displayId = id;
        }
    }

    @Override
    public void onDisplayRemoved(int id) {
        CLog.i(TAG, "onDisplayRemoved id=" + id);
        ScreenCaptureController screenCast = getScreenCast();
        if (screenCast == null) {
            return;
        }
        // Removal of the tracked display destroys the screen built for it, so the next display
        // gets a new one.
        if (displayId == id) {
            pendingCreate = false;
            displayId = -1;
            releaseMirror();
        }
    }

    public void releaseMirror() {
        try {
            if (mirrorScreen != null) {
                mirrorScreen.destroyScreen();
                mirrorScreen = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

    }

    @Override
    public void onDisplayChanged(int id) {
        CLog.i(TAG, "onCreateScreen id=" + id + "  " + displayId);
        ScreenCaptureController screenCast = getScreenCast();
        if (screenCast == null) {
            return;
        }
        // Only the first change of the tracked display after it was added creates the screen.
        // pendingCreate is cleared before the attempt, so a failure is not retried on later change
        // events.
        if (displayId != id ||
                quitting || !pendingCreate) {
            return;
        }
        pendingCreate = false;
        try {
            Display display = getScreenCast().displayManager.getDisplay(id);

            if (display != null) {
                // A live screen is kept as is; a missing or destroyed one is replaced.
                if (mirrorScreen == null || mirrorScreen.isDestroyed()) {
                    // Presentation needs a running activity window. Without one nothing is
                    // created, and because pendingCreate is already cleared, no new attempt
                    // happens until a display is claimed again.
                    if (activityRef.get() == null || activityRef.get().isDestroyed() || activityRef.get().isFinishing()) {
                        CLog.i(TAG, "the activity is finish");
                        return;
                    }
                    mirrorScreen = new ExpansionMirrorScreen(activityRef.get(), display, contentView);
                    CLog.i(TAG, "-------------> onCreateScreen  call user ");

                    mirrorScreen.show();
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
            // 创建失败时最多重置编码器两次
            if (screenCastRef.get().restartCount < 2) {
                screenCastRef.get().restartCount++;
                screenCastRef.get().resetEncoder();
            }
        }
    }
}
