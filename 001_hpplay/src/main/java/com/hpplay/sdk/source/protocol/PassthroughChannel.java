package com.hpplay.sdk.source.protocol;

import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * The pass-through channel to a receiver: pieces of information of a numbered kind (1 player
 * info, 2 media asset, 5 danmaku property, 6 danmaku, 7 staff, 8 device list, 9 receiver actions)
 * go as JSON {"type", "sid", "data": [args]} in a POST /passthrough request on the receiver's
 * port; the receiver's answer goes to the listener with the kind it names ("type" in its JSON
 * body, else the kind sent). Beans go in as their encode() JSON. Over the cloud the same JSON
 * travels inside the push (buildRelevantInfo) and comes back through onRelevantInfoResult.
 */
public class PassthroughChannel {
    private static final String TAG = "PassthroughChannel";
    private final MirrorDevice connection = new MirrorDevice();
    private IRelevantInfoListener relevantInfoListener;
    private String sessionId;

    public void connect(String ip, int port, final String sessionId, final IConnectListener listener) {
        this.sessionId = sessionId;
        connection.connect(ip, port, new MirrorDevice.ProtocolResultCallback() {
            @Override
            public void onResult(String result) {
                if (listener == null) {
                    return;
                }
                if ("success".equals(result)) {
                    listener.onConnect(null, 1);
                } else {
                    listener.onDisconnect(null, 212010, 212017);
                }
            }
        });
    }

    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        this.relevantInfoListener = listener;
    }

    /**
     * A null listener means the one set with setRelevantInfoListener.
     */
    public void sendRelevantInfo(IRelevantInfoListener listener, final int type, Object... args) {
        final IRelevantInfoListener target = listener != null ? listener : relevantInfoListener;
        if (!connection.isConnected()) {
            Logger.warn(TAG, "not connected, kind " + type + " dropped");
            return;
        }
        byte[] body = buildRelevantInfo(type, null, sessionId, false, args).toString()
                .getBytes(StandardCharsets.UTF_8);
        String head = "POST /passthrough HTTP/1.1\r\nContent-Type: application/json\r\n"
                + (sessionId == null ? "" : "X-LeLink-Session-ID: " + sessionId + "\r\n")
                + "Content-Length: " + body.length + "\r\n\r\n";
        connection.send(new ResponseCallback() {
            @Override
            public void onResult(String result) {
                dispatch(target, type, result);
            }
        }, head.getBytes(StandardCharsets.UTF_8), body);
    }

    /**
     * The JSON of one piece of information; json, when given, is the data already encoded.
     * encode true makes the data one string (as the cloud push carries it).
     */
    public JSONObject buildRelevantInfo(int type, String json, String sid, boolean encode, Object... args) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("sid", sid);
            JSONArray data = new JSONArray();
            if (json != null) {
                data.put(encode ? json : new JSONObject(json));
            }
            for (Object arg : args) {
                data.put(toJson(arg));
            }
            object.put("data", data);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return object;
    }

    /**
     * A receiver's answer that came through the cloud.
     */
    public void onRelevantInfoResult(String result) {
        dispatch(relevantInfoListener, -1, result);
    }

    private void dispatch(IRelevantInfoListener listener, int type, String result) {
        if (listener == null || result == null) {
            return;
        }
        String body = new String(com.hpplay.sdk.source.common.utils.HapplayUtils.removeHeader(
                result.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        if (!TextUtils.isEmpty(body)) {
            try {
                type = new JSONObject(body).optInt("type", type);
                result = body;
            } catch (Exception e) {
                Logger.debug(TAG, "answer is not JSON: " + body);
            }
        }
        listener.onSendRelevantInfoResult(type, result);
    }

    private static Object toJson(Object arg) {
        if (arg == null || arg instanceof JSONObject || arg instanceof JSONArray || arg instanceof Number
                || arg instanceof Boolean || arg instanceof String) {
            return arg == null ? JSONObject.NULL : arg;
        }
        try {
            Method encode = arg.getClass().getMethod("encode");
            return encode.invoke(arg);
        } catch (Exception e) {
            return String.valueOf(arg);
        }
    }

    public void close() {
        connection.disconnect();
    }
}
