package com.hpplay.sdk.source.browse.impl;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

/**
 * Turns a scanned QR code into a receiver. Not joined yet: no code is understood.
 */
class QrParser {

    interface ParseCallback {
        void onParse(LelinkServiceInfo info);
    }

    static void parse(String code, ParseCallback callback) {
        callback.onParse(null);
    }

    /**
     * The online receiver equal to info, or null.
     */
    static LelinkServiceInfo findExisting(LelinkServiceInfo info, List<LelinkServiceInfo> onlineInfos) {
        int index = onlineInfos.indexOf(info);
        return index < 0 ? null : onlineInfos.get(index);
    }
}
