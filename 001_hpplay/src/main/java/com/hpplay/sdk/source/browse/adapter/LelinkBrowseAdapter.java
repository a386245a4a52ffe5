/*
 * Runs two parts: a JmDNS browser that reports receivers to the listener and, unless passive, an
 * AliveCheckTask fed through handleServiceInfo. start creates each part only if it is absent, so
 * repeated calls add nothing. stop stops and releases both parts and nulls them so that the next
 * start builds fresh ones.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.handler.AliveCheckTask;
import com.hpplay.sdk.source.browse.handler.JmDNSBrowerHandler;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;

/**
 * Lelink receivers: mDNS browse, and an alive check of each receiver found (every 5 to 6 s).
 */
public class LelinkBrowseAdapter extends BaseBrowseAdapter {
    private JmDNSBrowerHandler browser;
    private AliveCheckTask aliveTask;

    public LelinkBrowseAdapter(Context context, ServiceChangeListener listener, boolean passive) {
        super(context, listener, passive);
    }

    @Override
    public void start() {
        if (browser == null) {
            browser = new JmDNSBrowerHandler(context);
            browser.setBrowseListener(listener);
            browser.startScan();
        }
        // A passive adapter never creates the task, so handleServiceInfo then drops every
        // receiver.
        if (aliveTask == null && !passive) {
            aliveTask = new AliveCheckTask("LelinkAliveCheck", 3, 5);
            aliveTask.setListener(listener);
            aliveTask.start();
        }
    }

    @Override
    public void stop() {
        if (browser != null) {
            browser.stopScan();
            browser.release();
            browser = null;
        }
        if (aliveTask != null) {
            aliveTask.release();
            aliveTask = null;
        }
    }

    @Override
    public void handleServiceInfo(BrowserInfo info) {
        // Before start or after stop the task is null and the info is ignored.
        if (aliveTask != null) {
            aliveTask.addInfo(info);
        }
    }
}
