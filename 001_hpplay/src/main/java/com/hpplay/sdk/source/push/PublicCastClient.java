package com.hpplay.sdk.source.push;

import android.content.Context;

import com.hpplay.sdk.source.api.InteractiveAdListener;

/**
 * Pushes through the cloud to receivers reached over it. Here: set-up, the app's interactive-ad
 * listener, and clearing state on a new connect and on release.
 */
public class PublicCastClient {
    private static PublicCastClient sInstance;
    private Context context;
    private InteractiveAdListener interactiveAdListener;

    public static synchronized void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public static synchronized PublicCastClient getInstance() {
        if (sInstance == null) {
            sInstance = new PublicCastClient();
        }
        return sInstance;
    }

    public void setInteractiveAdListener(InteractiveAdListener listener) {
        this.interactiveAdListener = listener;
    }

    /**
     * Forgets the last push before a new connect.
     */
    public void reset() {
    }

    public void release() {
        interactiveAdListener = null;
    }
}
