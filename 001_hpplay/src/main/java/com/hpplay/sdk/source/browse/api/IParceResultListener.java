package com.hpplay.sdk.source.browse.api;

public interface IParceResultListener {

    /**
     * @param code 1 found, 0 not parsed, 3 not allowed
     */
    void onParceResult(int code, LelinkServiceInfo info);
}
