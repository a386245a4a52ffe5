package com.hpplay.sdk.source.browse.api;

public interface IParceResultListener {

    /**
     * @param code 1 found, 0 not parsed (no such receiver), 2 the cloud could not be asked, 3 not
     *             allowed
     */
    void onParceResult(int code, LelinkServiceInfo info);
}
