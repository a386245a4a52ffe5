package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Relation reports after a passed licence check. Not joined yet: it reports nothing; release()
 * ends its thread.
 */
class RelationHandler extends Handler {

    RelationHandler(Context context, Looper looper) {
        super(looper);
    }

    void start() {
    }

    void stopRelation() {
    }

    void startWithManager(LelinkServiceManagerImpl manager) {
    }

    void release() {
        getLooper().quitSafely();
    }
}
