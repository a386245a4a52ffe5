package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;

/**
 * Browsing for receivers reached through the cloud (IM). Not joined yet: its session starts and stops, and finds nothing.
 */
public class IMBrowseAdapter extends BaseBrowseAdapter {

    public IMBrowseAdapter(Context context, ServiceChangeListener listener, boolean passive) {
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
