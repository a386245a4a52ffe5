/*
 * Builds LelinkServiceInfo objects from JSON. fromJson rebuilds one receiver from its stored array
 * of BrowserInfo entries: the first entry creates it and each later one is merged into it.
 * parseServiceInfo turns one flat cloud item into a single Lelink BrowserInfo whose extras hold
 * every key of the item.
 */
package com.hpplay.sdk.source.browse.parser;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Receivers from JSON: the stored form that LelinkServiceInfo.encode() writes, and the cloud's
 * items (device list, pin codes).
 */
public class ServiceInfoParser {

    /**
     * Reads what LelinkServiceInfo.encode() wrote; null when it holds no BrowserInfo.
     */
    public static LelinkServiceInfo fromJson(JSONObject json) {
        JSONArray infos = json.optJSONArray("browserInfos");
        LelinkServiceInfo serviceInfo = null;
        for (int i = 0; infos != null && i < infos.length(); i++) {
            // An element that is not an object gives null here, and the next line then throws
            // NullPointerException, which this method does not catch.
            JSONObject item = infos.optJSONObject(i);
            BrowserInfo info = new BrowserInfo(item.optInt("type"), item.optInt("createType"));
            info.setName(item.optString("name", null));
            info.setIp(item.optString("ip", null));
            info.setPort(item.optInt("port"));
            info.setUid(item.optString("uid", null));
            JSONObject extras = item.optJSONObject("extras");
            // A missing "extras" leaves keys null, so the loop does not run and the extras stay as
            // the constructor made them.
            for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                info.getExtras().put(key, extras.optString(key));
            }
            // Example: entries Lelink then DLNA: the Lelink one creates the receiver and the DLNA
            // one is merged in through updateByBroserInfo.
            if (serviceInfo == null) {
                serviceInfo = new LelinkServiceInfo(info.getServiceType(), info);
            } else {
                serviceInfo.updateByBroserInfo(info.getServiceType(), info);
            }
        }
        if (serviceInfo != null) {
            // A top-level name or ip overrides the merged one only when present; a missing pinCode
            // sets it to null.
            serviceInfo.setName(json.optString("name", serviceInfo.getName()));
            serviceInfo.setIp(json.optString("ip", serviceInfo.getIp()));
            serviceInfo.setPinCode(json.optString("pinCode", null));
        }
        return serviceInfo;
    }

    /**
     * A cloud item, {"u":uid,"name":..,"ip":..,"port":lelinkport, other keys as TXT would give
     * them}, as a Lelink receiver from the remote cache.
     */
    public static LelinkServiceInfo parseServiceInfo(JSONObject item) {
        BrowserInfo info = new BrowserInfo(Constant.LINK_TYPE_LELINK, Constant.CREATE_TYPE_REMOTE_CACHE);
        info.setUid(item.optString("u", null));
        info.setName(item.optString("name", null));
        info.setIp(item.optString("ip", null));
        info.setPort(item.optInt("port"));
        // Every key, including u, name, ip and port, is also copied into extras as a string, so
        // the extras mirror the whole item.
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.getExtras().put(key, item.optString(key));
        }
        return new LelinkServiceInfo(info.getServiceType(), info);
    }
}
