package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Relation reports: RELATION_DELAY_MS after a browse starts (startWithManager), or after the
 * licence check passes (start) during one, the receivers it found are reported
 * (BrowserManager.reportRelation). stopRelation drops a pending report; release() ends the thread.
 */
class RelationHandler extends Handler {
    static final long RELATION_DELAY_MS = 6000;
    private static final int MSG_RELATION = 1;
    private LelinkServiceManagerImpl manager;

    RelationHandler(Context context, Looper looper) {
        super(looper);
    }

    synchronized void start() {
        schedule();
    }

    synchronized void stopRelation() {
        removeMessages(MSG_RELATION);
    }

    synchronized void startWithManager(LelinkServiceManagerImpl manager) {
        this.manager = manager;
        schedule();
    }

    private void schedule() {
        if (manager != null && !hasMessages(MSG_RELATION)) {
            sendEmptyMessageDelayed(MSG_RELATION, RELATION_DELAY_MS);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        BrowserManager browserManager;
        synchronized (this) {
            browserManager = manager == null ? null : manager.getBrowserManager();
        }
        if (msg.what == MSG_RELATION && browserManager != null) {
            browserManager.reportRelation();
        }
    }

    void release() {
        stopRelation();
        getLooper().quitSafely();
    }
}
