/*
 * Gives the screen size in pixels from the resources' display metrics, or the full physical size
 * from the default display.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The phone's screen size in pixels.
 */
public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Resource metrics can be smaller than getRelScreenSize when system bars take up space.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * The display's real size (with system bars), {width, height}; {0, 0} when unknown.
     */
    public static int[] getRelScreenSize(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            return new int[]{metrics.widthPixels, metrics.heightPixels};
        } catch (Exception e) {
            // Any failure, such as a context without a window service, gives {0, 0}, so callers
            // must treat zero as unknown.
            return new int[]{0, 0};
        }
    }
}
