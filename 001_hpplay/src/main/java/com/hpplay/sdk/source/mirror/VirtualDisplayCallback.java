/*
 * Turns virtual display pause and resume events into calls on a ScreenCastWorker held through a
 * weak reference, so the callback does not keep the worker reachable.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.SuppressLint;
import android.hardware.display.VirtualDisplay;

import com.hpplay.sdk.source.util.Logger;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class VirtualDisplayCallback extends VirtualDisplay.Callback {
    private static final String TAG = "VirtualDisplayCallback";
    private WeakReference<ScreenCastWorker> screenCastRef;
    /**
     * Set by the first resume that is not absorbed by forceRestart; while it stays true, later
     * resumes skip resumeMirror.
     */
    public boolean resumedOnce = false;

    public VirtualDisplayCallback(ScreenCastWorker screenCast) {
        this.screenCastRef = new WeakReference<>(screenCast);
    }

    @Override
    public void onResumed() {
        if (null == screenCastRef) {
            Logger.e(TAG, "onResumed mReference is null");
            return;
        }
        ScreenCastWorker screenCast = screenCastRef.get();
        if (screenCast == null) {
            Logger.e(TAG, "onResumed screenCast is null");
            return;
        }
        // Every resume that reaches the worker clears resized, even one that is then absorbed by
        // forceRestart.
        screenCast.resized = false;
        // A pause sets forceRestart, and the next resume only consumes that mark instead of
        // resuming the mirror.
        if (screenCast.forceRestart) {
            screenCast.forceRestart = false;
            return;
        }
        if (!resumedOnce) {
            resumedOnce = true;
            screenCast.resumeMirror();
        }
    }

    @Override
    public void onPaused() {
        if (null == screenCastRef) {
            Logger.e(TAG, "onPaused mReference is null");
            return;
        }
        ScreenCastWorker screenCast = screenCastRef.get();
        if (screenCast == null) {
            Logger.e(TAG, "onPaused screenCast is null");
            return;
        }
        Logger.e(TAG, "VirtualDisplayCallback onPaused");
        screenCast.forceRestart = true;
    }

    @Override
    public void onStopped() {
        Logger.e(TAG, "VirtualDisplayCallback onStop");
    }

}
