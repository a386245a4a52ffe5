package com.hpplay.sdk.source.util;

import com.hpplay.sdk.source.common.store.Session;

public class ChannelOptions {

    /**
     * The channel the usage reports name: the app's key.
     */
    public static String getChannel() {
        return Session.getInstance().appKey;
    }
}
