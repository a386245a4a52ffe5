/*
 * Holds one photo-control command as eight ints fixed at construction; every field is final and is
 * only read back through a getter.
 */
package com.hpplay.sdk.source.bean;

/**
 * A change to the photo the receiver shows: zoom, rotate or move, in the phone's view sizes.
 */
public class PhotoControInfo {
    private final int controlType;
    private final int realWidth;
    private final int realHeight;
    private final int displayWidth;
    private final int displayHeight;
    private final int pX;
    private final int pY;
    private final int angle;

    /**
     * Arguments are stored in the order given, with no checks. The real pair and the display pair
     * are separate adjacent ints, so a caller who swaps their order silently mixes up the image
     * and view sizes.
     */
    public PhotoControInfo(int controlType, int realWidth, int realHeight, int displayWidth,
                           int displayHeight, int pX, int pY, int angle) {
        this.controlType = controlType;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.pX = pX;
        this.pY = pY;
        this.angle = angle;
    }

    public int getControlType() {
        return controlType;
    }

    public int getRealWidth() {
        return realWidth;
    }

    public int getRealHeight() {
        return realHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getpX() {
        return pX;
    }

    public int getpY() {
        return pY;
    }

    public int getAngle() {
        return angle;
    }
}
