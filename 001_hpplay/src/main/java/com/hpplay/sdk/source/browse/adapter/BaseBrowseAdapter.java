package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;

/**
 * One way of finding receivers, run by a BrowserSessionHandler; what it finds goes to listener.
 */
public abstract class BaseBrowseAdapter {
    protected final Context context;
    protected ServiceChangeListener listener;
    /**
     * Passive browsing reports receivers only and never follows them.
     */
    protected final boolean passive;

    public BaseBrowseAdapter(Context context, ServiceChangeListener listener, boolean passive) {
        this.context = context;
        this.listener = listener;
        this.passive = passive;
    }

    public abstract void start();

    public abstract void stop();

    /**
     * A receiver found by any way of browsing whose link type is this adapter's.
     */
    public abstract void handleServiceInfo(BrowserInfo info);

    public void release() {
        stop();
        listener = null;
    }
}
