package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Relation reports: once the licence check has passed (start) and a browse runs
 * (startWithManager), the receivers that browse found are reported (BrowserManager.reportRelation)
 * RELATION_DELAY_MS after it starts. stopRelation drops a pending report; release() ends the thread.
 */
class RelationHandler extends Handler {
    static final long RELATION_DELAY_MS = 6000;
    private static final int MSG_RELATION = 1;
    private boolean started;
    private LelinkServiceManagerImpl manager;

    RelationHandler(Context context, Looper looper) {
        super(looper);
    }

    synchronized void start() {
        started = true;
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
        if (started && manager != null && !hasMessages(MSG_RELATION)) {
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
