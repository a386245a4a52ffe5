/*
 * Receives virtual display lifecycle events for a screen capture controller, turning pause and
 * resume into the controller's lockScreen flag and, on stop, detaching this callback from the
 * display's internals. The controller is held through a weak reference, so each callback first
 * checks that it is still reachable and returns with a log line if not. setVirtualDisplay must
 * supply the display before onStopped for the detaching to have any effect.
 */
package com.hpplay.component.screencapture;

import android.annotation.SuppressLint;
import android.hardware.display.VirtualDisplay;

import com.hpplay.component.common.utils.CLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class VirtualDisplayCallback extends VirtualDisplay.Callback {

    private static final String TAG = "VirtualDisplayCallback";

    public boolean ignoreNextResume = false;
    private WeakReference<ScreenCaptureController> screenCastRef;


    private VirtualDisplay virtualDisplay;

    public VirtualDisplayCallback(ScreenCaptureController screenCapture) {
        screenCastRef = new WeakReference<ScreenCaptureController>(screenCapture);
    }

    public void setVirtualDisplay(VirtualDisplay vd) {
        this.virtualDisplay = vd;
    }

    @Override
    public void onResumed() {
        if (null == screenCastRef) {
            CLog.i(TAG, "onResumed mReference is null");
            return;
        }

        ScreenCaptureController screenCast = screenCastRef.get();
        if (screenCast == null) {
            CLog.i(TAG, "onResumed screenCast is null");
            return;
        }

        CLog.i(TAG, "onResumed  ");

        // Only a pause recorded by onPaused is cleared here; a resume while lockScreen is already
        // false changes nothing.
        if (screenCast.lockScreen) {
            screenCast.lockScreen = false;
        } else {
            return;
        }

    }

    @Override
    public void onPaused() {
        if (null == screenCastRef) {
            CLog.i(TAG, "onPaused mReference is null");
            return;
        }


        ScreenCaptureController screenCast = screenCastRef.get();
        if (screenCast == null) {
            CLog.i(TAG, "onPaused screenCast is null");
            return;
        }

        CLog.i(TAG, "VirtualDisplayCallback onPaused");
        screenCast.lockScreen = true;
    }

    @Override
    public void onStopped() {
        CLog.i(TAG, "VirtualDisplayCallback onStop");
        clearVirtualDisplayToken(virtualDisplay);
        // Dropping the reference keeps this callback from holding the display after it has
        // stopped.
        virtualDisplay = null;

    }

    /**
     * 回收VirtualDisplay资源：通过反射清空其内部回调
     */
    private void clearVirtualDisplayToken(Object vd) {
        try {
            // Walks from the display to its mToken field, then to the token's mDelegate, and sets
            // the delegate's mCallback to null so that delegate no longer references this
            // callback. A null display, a missing field or an access failure throws, and the catch
            // below only logs it, leaving the display untouched.
            Field mTokenField = vd.getClass().getDeclaredField("mToken");
            Object token = null;
            if (mTokenField != null) {
                mTokenField.setAccessible(true);
                token = mTokenField.get(vd);
            }
            if (token != null) {
                Field mDelegateField = token.getClass().getDeclaredField("mDelegate");
                mDelegateField.setAccessible(true);
                Object delegate = mDelegateField.get(token);
                if (delegate != null) {
                    Field mCallbackField = delegate.getClass().getDeclaredField("mCallback");
                    mCallbackField.setAccessible(true);
                    mCallbackField.set(delegate, null);
                    CLog.i(TAG, "clear the VirtualDisplay success ");
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }
}
