package com.hpplay.sdk.source.browse.pincode;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.IConferenceFuzzyMatchingPinCodeListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;

/**
 * Finds the receiver behind a pin code. Not joined yet: it answers "not parsed" (0).
 */
public class PinCodeParser {
    private IParceResultListener listener;
    private IConferenceFuzzyMatchingPinCodeListener fuzzyMatchingListener;

    public PinCodeParser(Context context) {
    }

    public void setParceResultListener(IParceResultListener listener) {
        this.listener = listener;
    }

    public void setFuzzyMatchingListener(IConferenceFuzzyMatchingPinCodeListener listener) {
        this.fuzzyMatchingListener = listener;
    }

    public void parse(PinCodeRequest request) {
        if (listener != null) {
            listener.onParceResult(0, null);
        }
    }
}
