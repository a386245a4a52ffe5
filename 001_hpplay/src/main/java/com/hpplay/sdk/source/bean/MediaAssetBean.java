package com.hpplay.sdk.source.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the pushed media for the receiver; sent as JSON.
 */
public class MediaAssetBean {
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public JSONObject encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("uri", uri);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
