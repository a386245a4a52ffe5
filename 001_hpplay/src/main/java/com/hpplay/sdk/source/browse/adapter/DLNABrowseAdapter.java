package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;

/**
 * Browsing for DLNA renderers (SSDP). Not joined yet: its session starts and stops, and finds nothing.
 */
public class DLNABrowseAdapter extends BaseBrowseAdapter {

    public DLNABrowseAdapter(Context context, ServiceChangeListener listener, boolean passive) {
        super(context, listener, passive);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleServiceInfo(BrowserInfo info) {
    }
}
