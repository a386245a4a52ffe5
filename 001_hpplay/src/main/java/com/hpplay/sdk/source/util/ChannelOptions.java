package com.hpplay.sdk.source.util;

import android.text.TextUtils;

import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.util.UUID;

public class ChannelOptions {

    /**
     * The channel the usage reports name: the app's key.
     */
    public static String getChannel() {
        return Session.getInstance().appKey;
    }

    /**
     * A new id for one connection or one push.
     */
    public static String createSessionId() {
        return UUID.randomUUID().toString();
    }

    public static String newTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The id a pushed item goes by: the MD5 of its URL or path ("" for none).
     */
    public static String toPushUri(String url) {
        return TextUtils.isEmpty(url) ? "" : HapplayUtils.md5Digest(url);
    }
}
