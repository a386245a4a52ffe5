package com.hpplay.common.asyncmanager;

public interface AsyncHttpRequestListener {

    /**
     * Called once on a worker thread with the finished request.
     */
    void onRequestResult(AsyncHttpParameter parameter);
}
