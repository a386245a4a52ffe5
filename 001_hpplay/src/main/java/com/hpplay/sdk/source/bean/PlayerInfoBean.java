/*
 * Gathers play options through setters and turns them into one JSONObject in encode(), the form in
 * which the receiver gets them.
 */
package com.hpplay.sdk.source.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the receiver plays a push (request header, loop mode, ...); sent as JSON.
 */
public class PlayerInfoBean {
    private String header;
    private int manifestVer;
    private String sessionId;
    private int loopMode;
    private String uri;

    public void setHeader(String header) {
        this.header = header;
    }

    public void setManifestVer(int manifestVer) {
        this.manifestVer = manifestVer;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLoopMode(int loopMode) {
        this.loopMode = loopMode;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Puts all five keys every time. A string field never set stays null, and org.json's put with
     * a null value removes the key, so such keys are absent; manifestVer and loopMode default to
     * 0. A JSONException is rethrown unchecked as IllegalStateException.
     */
    public JSONObject encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("manifestVer", manifestVer);
            object.put("header", header);
            object.put("sessionId", sessionId);
            object.put("loopMode", loopMode);
            object.put("uri", uri);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
