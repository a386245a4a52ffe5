package com.hpplay.sdk.source.browse.handler;

import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

/**
 * Asks the listed receivers about themselves for an IAPICallbackListener. Not joined yet: the
 * thread ends at once.
 */
public class InteractHandler extends Thread {
    private volatile boolean stopped;

    public InteractHandler(IAPICallbackListener listener, List<LelinkServiceInfo> infos) {
        super("InteractHandler");
    }

    @Override
    public void run() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void release() {
        stopped = true;
        interrupt();
    }
}
