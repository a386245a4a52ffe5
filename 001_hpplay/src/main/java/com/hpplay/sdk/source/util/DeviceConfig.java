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
    public static boolean conferenceMode;
    public static boolean repeatFrameEnabled;
    public static boolean delayedStartDisabled;
    public static boolean extendedDisplayFlags;
    public static boolean permissionRequestSkipped;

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

    public static boolean isConferenceMode() {
        return conferenceMode;
    }

    /**
     * The mirror encoder repeats the last frame when the screen holds still.
     */
    public static boolean isRepeatFrameEnabled() {
        return repeatFrameEnabled;
    }

    /**
     * The mirror starts its encoder without the 3-s delay after the display appears.
     */
    public static boolean isDelayedStartDisabled() {
        return delayedStartDisabled;
    }

    public static boolean needsExtendedDisplayFlags() {
        return extendedDisplayFlags;
    }

    /**
     * Audio capture tries the system output without checking its permission first.
     */
    public static boolean isPermissionRequestSkipped() {
        return permissionRequestSkipped;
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
