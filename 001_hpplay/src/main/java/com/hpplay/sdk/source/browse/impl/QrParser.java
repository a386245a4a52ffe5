package com.hpplay.sdk.source.browse.impl;

import android.net.Uri;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import java.util.List;

/**
 * Turns a scanned QR code into a receiver. The code is a URL whose query names the receiver as
 * its TXT record would: "ip" and "port" (its Lelink port) are needed, "u", "name" and the other
 * keys ("airplay", "channel", "platform", ...) are kept as they are.
 */
class QrParser {

    interface ParseCallback {
        void onParse(LelinkServiceInfo info);
    }

    /**
     * Answers null for a code that names no reachable receiver.
     */
    static void parse(String code, ParseCallback callback) {
        LelinkServiceInfo info = null;
        try {
            Uri uri = Uri.parse(code);
            int port = Integer.parseInt(uri.getQueryParameter("port"));
            if (!TextUtils.isEmpty(uri.getQueryParameter("ip")) && port > 0) {
                BrowserInfo browserInfo = new BrowserInfo(Constant.LINK_TYPE_LELINK, Constant.CREATE_TYPE_QRCODE);
                for (String key : uri.getQueryParameterNames()) {
                    browserInfo.getExtras().put(key, uri.getQueryParameter(key));
                }
                browserInfo.setIp(uri.getQueryParameter("ip"));
                browserInfo.setPort(port);
                browserInfo.setUid(uri.getQueryParameter("u"));
                browserInfo.setName(uri.getQueryParameter("name"));
                info = new LelinkServiceInfo(browserInfo.getServiceType(), browserInfo);
            }
        } catch (RuntimeException e) {
            // not a URL, or no number as port: not a receiver's code
        }
        callback.onParse(info);
    }

    /**
     * The online receiver equal to info, or null.
     */
    static LelinkServiceInfo findExisting(LelinkServiceInfo info, List<LelinkServiceInfo> onlineInfos) {
        int index = onlineInfos.indexOf(info);
        return index < 0 ? null : onlineInfos.get(index);
    }
}
