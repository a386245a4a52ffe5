/*
 * Builds each usage event as ordered key-value pairs and sends it asynchronously through
 * AsyncManager. Every report starts with et, pv, appid and hid, followed by the event's own pairs.
 * The public methods differ only in the event name and the keys they add. The single instance is
 * created lazily, and initDataReport only makes sure it exists; it does not use the context.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage reports: each one is a form POST to CloudAPI.sDataReport naming its event; the answer is
 * not read.
 */
public class SourceDataReport {
    /**
     * Created on the first getInstance; both static methods are synchronized, so only one instance
     * is made.
     */
    private static SourceDataReport sInstance;

    public static synchronized void initDataReport(Context context) {
        getInstance();
    }

    public static synchronized SourceDataReport getInstance() {
        if (sInstance == null) {
            sInstance = new SourceDataReport();
        }
        return sInstance;
    }

    public void onBrowseResultSend(String channel, String status, String appVersion) {
        send("browse", "channel", channel, "st", status, "ver", appVersion);
    }

    public void onPushButtonClick(String channel, String appVersion) {
        send("push_click", "channel", channel, "ver", appVersion);
    }

    /**
     * Only the count of scan results is sent, with a null list counting 0; the coordinates go as
     * String.valueOf doubles, e.g. 31.2 gives "31.2".
     */
    public void relation(String uids, String dlnas, double latitude, double longitude, List<ScanResult> wifis) {
        send("relation", "ulist", uids, "dlist", dlnas, "lat", String.valueOf(latitude),
                "lon", String.valueOf(longitude), "wifi", String.valueOf(wifis == null ? 0 : wifis.size()));
    }

    public void logout() {
        send("logout");
    }

    public void onPushSend(String sessionId, int type, int status, String error, String extra) {
        // The numbers are sent as decimal strings; error and extra go into the parameters as
        // given.
        send("push", "sid", sessionId, "t", String.valueOf(type), "st", String.valueOf(status), "sc", error, "ext", extra);
    }

    public void onPushStart(String sessionId, int connectType, int mediaType) {
        send("push_start", "sid", sessionId, "ct", String.valueOf(connectType), "mt", String.valueOf(mediaType));
    }

    public void onPushDlnaSend(String sessionId, int status, String model, String manufacturer, int mediaType) {
        send("push_dlna", "sid", sessionId, "st", String.valueOf(status), "model", model, "mf", manufacturer,
                "mt", String.valueOf(mediaType));
    }

    public void onPushStartForInteractiveAd(String sessionId) {
        send("push_ad", "sid", sessionId);
    }

    public void onMirrorStart(String sessionId, String uri, int type) {
        send("mirror_start", "sid", sessionId, "uri", uri, "t", String.valueOf(type));
    }

    public void onMirrorSend(String sessionId, String uri, int type, int status, String error, String extra) {
        send("mirror", "sid", sessionId, "uri", uri, "t", String.valueOf(type), "st", String.valueOf(status),
                "sc", error, "ext", extra);
    }

    public void onInteractiveAdEvent(int event, int creativeId, int subCreativeId, String adSessionId, int policy,
                                     int reason, String source) {
        send("ad", "ev", String.valueOf(event), "cid", String.valueOf(creativeId), "scid", String.valueOf(subCreativeId),
                "asid", adSessionId, "policy", String.valueOf(policy), "reason", String.valueOf(reason), "src", source);
    }

    /**
     * keyValues are read in pairs, a key at each even index with its value after it. A trailing
     * key without a value is dropped: ("a","1","b") sends only a=1. An event key equal to a fixed
     * one such as hid replaces its value, but the LinkedHashMap keeps it in its first position.
     */
    private void send(String event, String... keyValues) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("et", event);
        params.put("pv", Constant.DATAREPORT_PROTOCOL_VER);
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // The URL is read at send time, so roots changed through CloudAPI.updateDynamicUrls apply
        // to later reports.
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sDataReport, HapplayUtils.getMapParams(params));
        parameter.in.requestMethod = 1;
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter result) {
            }
        });
    }
}
