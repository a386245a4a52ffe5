/*
 * Keeps static sizing state shared by the whole process: the device's long and short sides, the
 * sink size, a standard size tier and aspect factors. It turns these into encoder width and
 * height, mostly rounded down to multiples of 16. detectDeviceSize and setSinkSize both reset the
 * standard tier, so whichever runs last decides it. Both should run before the compute methods,
 * which read every field. None of it is synchronized.
 */
package com.hpplay.component.screencapture.encode;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.modulelinker.api.ModuleLinker;

public class EncodeSizeUtils {
    private static final String TAG = "EncodeSizeUtils";
    private static int sinkWidth;
    private static int sinkHeight;
    private static int standardWidth = 1920;
    private static int standardHeight = 1080;
    private static int deviceWidth;
    private static int deviceHeight;
    private static boolean directSink = false;
    private static float aspectWidth = 16;
    private static float aspectHeight = 9;
    private static int encodeMode = 0;
    private static boolean resizeEnabled = false;
    private static boolean autoSize = true;

    /**
     * Width becomes the longer side. Example: a reported 1080x2340 gives device 2340x1080,
     * standard 1920x1080, and aspect factors 16*2340/1920 = 19.5 and 9*1080/1080 = 9.
     */
    public static void detectDeviceSize() {
        try {
            int[] whs = (int[]) ModuleLinker.getInstance().callMethod("EF9BCB2ED01D523E8A05045BE0B51103", ModuleLinker.getInstance().getContext());
            if (whs == null) whs = displaySize();
            boolean isLandscape = whs[0] > whs[1];
            deviceWidth = isLandscape ? whs[0] : whs[1];
            deviceHeight = isLandscape ? whs[1] : whs[0];
            setStandardSize(deviceWidth, deviceHeight);
            aspectWidth = 16 * ((float) deviceWidth / standardWidth);
            aspectHeight = 9 * ((float) deviceHeight / standardHeight);
            CLog.w(TAG, "w=========" + whs[0] + "h==========" + whs[1] + "  wPercent " + aspectWidth + " hPercent " + aspectHeight);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    public static void setSinkSize(int w, int h, boolean direct) {
        sinkWidth = w;
        sinkHeight = h;
        directSink = direct;
        setStandardSize(sinkWidth, sinkHeight);
        CLog.w(TAG, "sink size =========w " + sinkWidth + "h==========" + sinkHeight + "  directly " + direct);
    }

    public static void setEncodeMode(int mode) {
        encodeMode = mode;
    }

    public static int getEncodeMode() {
        return encodeMode;
    }

    public static void setStandardSize(int w, int h) {
        // A size with both sides under 1280x720 is kept as is. Otherwise a size with both sides
        // under 1920x1080 becomes 1280x720, and a size with any side at or over 1920 or 1080
        // becomes 1920x1080. Examples: 1600x900 gives 1280x720, and 2000x900 gives 1920x1080.
        if (w < 1920 && h < 1080) {
            if (w < 1280 && h < 720) {
                standardWidth = w;
                standardHeight = h;
            } else {
                standardWidth = 1280;
                standardHeight = 720;
            }
        } else {
            standardWidth = 1920;
            standardHeight = 1080;
        }

        CLog.i(TAG, "standard size ==> " + standardWidth + "  " + standardHeight);
    }

    public static void setAutoSize(boolean auto) {
        autoSize = auto;
    }

    public static int[] getSinkSize() {
        return new int[]{sinkWidth, sinkHeight};
    }

    public static int[] computeSize(boolean isLandscape, String codec) {
        // The defaults are the standard size swapped, for example 1080x1920; they are returned
        // when the direct landscape branch finds a sink that is not wider than tall.
        int w = standardHeight;
        int h = standardWidth;
        if (directSink) {
            if (isLandscape) {
                if (sinkHeight < sinkWidth) {
                    h = sinkHeight;
                    w = (int) (h / aspectWidth * aspectHeight) / 16 * 16;
                }
            } else {
                // The larger sink side becomes the width.
                if (sinkHeight > sinkWidth) {
                    w = sinkHeight;
                    h = sinkWidth;
                } else {
                    w = sinkWidth;
                    h = sinkHeight;
                }
            }
            CLog.i(TAG + " isDirectly  rls", " in run  w " + w + " h  " + h);
            return new int[]{w, h};
        }
        if (isLandscape) {
            // The RGB codec or encode mode 2 caps the height at the standard height; other codecs
            // use the device's short side unchanged.
            if (TextUtils.equals(codec, "RGB") || encodeMode == 2) {
                if (deviceHeight >= standardHeight) {
                    h = standardHeight;
                } else {
                    h = deviceHeight;
                }
            } else {
                h = deviceHeight;
            }
            // Example with aspect factors 19.5 and 9 and h = 1080: 1080 / 19.5 * 9 ≈ 498.46,
            // truncated to 498 and rounded down to 496, which gives 496x1080.
            w = (int) (h / aspectWidth * aspectHeight) / 16 * 16;
        } else {
            // A sink wider or taller than the standard size is clamped to it. Exactly 1920x1080 or
            // 1280x720 passes through, and anything else is rounded down to multiples of 16; for
            // example 1366x768 becomes 1360x768.
            if (sinkWidth > standardWidth || sinkHeight > standardHeight) {
                w = standardWidth;
                h = standardHeight;
            } else {
                if ((sinkHeight == 1080 && sinkWidth == 1920)
                        || (sinkHeight == 720 && sinkWidth == 1280)) {
                    w = sinkWidth;
                    h = sinkHeight;
                } else {
                    h = (int) (sinkHeight / 16f) * 16;
                    w = (int) (sinkWidth / 16f) * 16;
                }
            }
        }
        CLog.i(TAG + " rls", " in run  w " + w + " h  " + h);
        return new int[]{w, h};
    }

    /**
     * Full-screen or first calculations use the sink size, autoSize, or a device-ratio fit. Later
     * calls follow the current orientation.
     */
    public static int[] computeRecalculatedSize(boolean fullScreen, boolean firstRecalculation, String codec) {
        int w = standardHeight;
        int h = standardWidth;
        try {
            if (fullScreen || firstRecalculation) {
                if (!directSink) {//如果不是直连,则根据横竖屏去重新计算比例
                    if (autoSize) {
                        return computeSize(false, codec);
                    } else {
                        if (deviceWidth <= standardWidth && deviceHeight <= standardHeight) {//横屏宽高都小于标准值
                            w = standardWidth;
                            h = standardHeight;
                        } else {
                            w = standardWidth;
                            // Example: device 2340x1080 with standard 1920x1080 gives h = 1920 *
                            // 1080/2340 ≈ 886, rounded down to 880, so 1920x880. Device 2048x1536
                            // gives 1440, which is over 1080, so h = 1080 and w = 1080 * 2048/1536
                            // = 1440.
                            h = (int) (standardWidth * (deviceHeight / (float) deviceWidth)) / 16 * 16;
                            if (h > standardHeight) {//超过标准高度,则按高度去算
                                h = standardHeight;
                                w = (int) (h * (deviceWidth / (float) deviceHeight)) / 16 * 16;
                            }
                        }
                    }
                } else {//直连
                    w = sinkWidth;
                    h = sinkHeight;
                }
                CLog.i(TAG + " recalculationSize", " in run  w " + w + " h  " + h);
                return new int[]{w, h};
            }
            // isDeviceLandscape is true when the display is taller than wide, and that value is
            // passed straight to computeSize.
            return computeSize(isDeviceLandscape(), codec);
        } catch (Exception e) {
            CLog.w(TAG, e);
            // On any exception the swapped standard size is returned.
            return new int[]{w, h};
        }
    }

    public static void setResizeEnabled(boolean resizeEnabled) {
        EncodeSizeUtils.resizeEnabled = resizeEnabled;
    }

    public static boolean isResizeEnabled() {
        return resizeEnabled;
    }

    /**
     * Returns true when the reported width is less than the height, and false if the size lookup
     * throws.
     */
    public static boolean isDeviceLandscape() {
        try {
            int[] whs = (int[]) ModuleLinker.getInstance().callMethod("EF9BCB2ED01D523E8A05045BE0B51103", ModuleLinker.getInstance().getContext());
            if (whs == null) whs = displaySize();
            return whs[0] < whs[1];
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        return false;
    }

    /**
     * Width and height of the default display in its current orientation, used when no screen-size
     * provider is registered with ModuleLinker.
     */
    private static int[] displaySize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
