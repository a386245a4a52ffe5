package com.hpplay.common.asyncmanager;

/**
 * Told of a download's progress and, once, of its end.
 */
public abstract class AsyncFileRequestListener {

    public abstract void onDownloadFinish(AsyncFileParameter asyncParameter);

    /**
     * total is -1 when the server gives no length.
     */
    public void onDownloadUpdate(long current, long total) {
    }
}
