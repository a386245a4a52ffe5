package com.hpplay.sdk.source.util;

/**
 * Build modes: plain static settings that an app sets before it creates the SDK's classes, all
 * off by default.
 */
public class DeviceConfig {
    public static boolean mirrorMode;
    public static boolean manufactureMode;
    public static boolean macHiddenMode;
    public static boolean macDigestMode;
    public static boolean partnerMode;
    public static boolean presetMode;
    public static boolean licensedMode;
    public static boolean customMode;
    public static boolean privateMode;
    public static boolean syncDisabled;
    public static boolean fullScreenMirror;
    /**
     * Players stop the receiver's playback when released.
     */
    public static boolean stopOnRelease;

    public static boolean isMirrorMode() {
        return mirrorMode;
    }

    public static boolean isManufactureMode() {
        return manufactureMode;
    }

    public static boolean isMacHiddenMode() {
        return macHiddenMode;
    }

    public static boolean isMacDigestMode() {
        return macDigestMode;
    }

    public static boolean isPartnerMode() {
        return partnerMode;
    }

    public static boolean isPresetMode() {
        return presetMode;
    }

    public static boolean isLicensedMode() {
        return licensedMode;
    }

    public static boolean isCustomMode() {
        return customMode;
    }

    public static boolean isPrivateMode() {
        return privateMode;
    }

    public static boolean isFullScreenMirror() {
        return fullScreenMirror;
    }

    public static boolean isStopOnRelease() {
        return stopOnRelease;
    }

    public static boolean isSyncDisabled() {
        return syncDisabled;
    }

    /**
     * The licence check is never skipped.
     */
    public static boolean isVerifySkipped() {
        return false;
    }

    /**
     * Features behind the licence check are allowed exactly when the check passed.
     */
    public static boolean isAuthAllowed(boolean authSuccess) {
        return authSuccess;
    }
}
