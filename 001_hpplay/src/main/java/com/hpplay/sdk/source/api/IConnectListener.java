package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

/**
 * A receiver connected (with its link type) or went away (what, extra: 212000/212001 lost,
 * 212010/212011 could not connect).
 */
public interface IConnectListener {
    void onConnect(LelinkServiceInfo info, int type);

    void onDisconnect(LelinkServiceInfo info, int what, int extra);
}
