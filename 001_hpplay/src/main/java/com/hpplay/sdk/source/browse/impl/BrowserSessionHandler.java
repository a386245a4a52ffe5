package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * Runs one browse adapter on its own thread: message 1 starts it; stop() and release() end it
 * and the thread.
 */
public class BrowserSessionHandler extends Handler {
    private final BaseBrowseAdapter adapter;

    public BrowserSessionHandler(Context context, Looper looper, BaseBrowseAdapter adapter) {
        super(looper);
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            adapter.start();
        }
    }

    /**
     * A receiver found by any way of browsing, for this session's adapter to follow.
     */
    public void handleServiceInfo(final BrowserInfo info) {
        post(new Runnable() {
            @Override
            public void run() {
                adapter.handleServiceInfo(info);
            }
        });
    }

    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                adapter.stop();
            }
        });
        getLooper().quitSafely();
    }

    public void release() {
        post(new Runnable() {
            @Override
            public void run() {
                adapter.release();
            }
        });
        getLooper().quitSafely();
    }
}
