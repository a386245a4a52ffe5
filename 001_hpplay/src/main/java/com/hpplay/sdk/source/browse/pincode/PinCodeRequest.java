/*
 * A pin code to look up, with an optional screen size (sent only when both sides are positive) and
 * a flag choosing the conference server.
 */
package com.hpplay.sdk.source.browse.pincode;

public class PinCodeRequest {
    public final String pinCode;
    public int width;
    public int height;
    public boolean isConference;

    public PinCodeRequest(String pinCode) {
        this.pinCode = pinCode;
    }

    public PinCodeRequest(String pinCode, int width, int height) {
        this(pinCode);
        this.width = width;
        this.height = height;
    }
}
