/*
 * Fits DLNA discovery into the BaseBrowseAdapter lifecycle. start creates a DLNABrowserHandler on
 * first use and asks it to scan; stop ends the scan and drops the handler, so the next start
 * builds a new one.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.handler.DLNABrowserHandler;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;

/**
 * DLNA renderers: SSDP search through DLNABrowserHandler; a renderer that says goodbye is removed.
 */
public class DLNABrowseAdapter extends BaseBrowseAdapter {
    private DLNABrowserHandler browser;

    public DLNABrowseAdapter(Context context, ServiceChangeListener listener, boolean passive) {
        super(context, listener, passive);
    }

    @Override
    public void start() {
        // The listener is handed over only when the handler is created; a later start on a live
        // handler just scans again.
        if (browser == null) {
            browser = new DLNABrowserHandler();
            browser.setBrowseListener(listener);
        }
        browser.startScan();
    }

    @Override
    public void stop() {
        if (browser != null) {
            browser.stopScan();
            browser = null;
        }
    }

    /**
     * Receivers found by other browsing are ignored by this adapter.
     */
    @Override
    public void handleServiceInfo(BrowserInfo info) {
    }
}
