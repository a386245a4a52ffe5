package com.hpplay.sdk.source.browse.api;

/**
 * What setOption(65539, listener, receivers) gets back: each receiver's own server information.
 */
public interface IAPICallbackListener {

    /**
     * @param serverInfo the body of the receiver's answer to GET /server-info, null when it did
     *                   not answer with 200
     */
    void onResult(LelinkServiceInfo info, String serverInfo);
}
