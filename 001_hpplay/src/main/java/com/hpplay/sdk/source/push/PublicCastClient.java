package com.hpplay.sdk.source.push;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.message.MessageClient;
import com.hpplay.sdk.source.message.MessageListener;
import com.hpplay.sdk.source.util.Logger;

import java.net.URLEncoder;

/**
 * Pushes through the cloud to receivers reached over it: push() and control() are form POSTs to
 * the given URL (the cloud's PushUrl), and the receiver's answers come back as IM messages on the
 * MessageClient to CloudAPI.sImServer ("host:port"): a message with "pc" (a pass-through result)
 * goes to the result listener, one with "st" (a playback state) to the state listener. Pushes
 * and controls go to the receiver set by setReceiver (the cloud connect task's). Also keeps the
 * app's interactive-ad listener.
 */
public class PublicCastClient {
    private static final String TAG = "PublicCastClient";
    private static PublicCastClient sInstance;
    private Context context;
    private InteractiveAdListener interactiveAdListener;
    private MessageListener stateListener;
    private MessageListener resultListener;
    private MessageClient messageClient;
    private String receiverUid;

    public static synchronized void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public static synchronized PublicCastClient getInstance() {
        if (sInstance == null) {
            sInstance = new PublicCastClient();
        }
        return sInstance;
    }

    public void setInteractiveAdListener(InteractiveAdListener listener) {
        this.interactiveAdListener = listener;
    }

    public void setReceiver(String uid) {
        this.receiverUid = uid;
    }

    public void setStateListener(MessageListener listener) {
        this.stateListener = listener;
        connectIm();
    }

    public void setResultListener(MessageListener listener) {
        this.resultListener = listener;
        connectIm();
    }

    private synchronized void connectIm() {
        if (messageClient != null || (messageClient = MessageClient.toImServer()) == null) {
            return;
        }
        messageClient.setListener(new MessageListener() {
            @Override
            public void onMsg(long timestamp, String msg) {
                MessageListener target = msg == null ? null : msg.contains("\"pc\"") ? resultListener
                        : msg.contains("\"st\"") ? stateListener : null;
                if (target != null) {
                    target.onMsg(timestamp, msg);
                }
            }
        });
        messageClient.connect();
    }

    /**
     * Pushes a media URL (already URL-encoded) to the receiver.
     */
    public void push(String url, String mediaUrl, String sessionId, int startPosition, int type, String extra,
                     AsyncHttpRequestListener listener) {
        StringBuilder params = base(sessionId).append("&url=").append(mediaUrl)
                .append("&position=").append(startPosition).append("&type=").append(type);
        if (extra != null) {
            params.append("&extra=").append(encode(extra));
        }
        post(url, params.toString(), listener);
    }

    /**
     * A playback control: action 1 resume, 2 pause, 3 stop, 4 seek (value: position), 5 volume
     * (value), 6 volume up, 7 volume down.
     */
    public void control(String url, int action, int value, String sessionId, AsyncHttpRequestListener listener) {
        post(url, base(sessionId).append("&action=").append(action).append("&value=").append(value).toString(),
                listener);
    }

    private StringBuilder base(String sessionId) {
        Session session = Session.getInstance();
        return new StringBuilder("uid=").append(encode(session.getUID())).append("&appid=")
                .append(encode(session.appKey)).append("&token=").append(encode(session.token))
                .append("&sid=").append(encode(sessionId)).append("&tvuid=").append(encode(receiverUid));
    }

    private static void post(String url, String params, AsyncHttpRequestListener listener) {
        AsyncHttpParameter parameter = new AsyncHttpParameter(url, params);
        parameter.in.requestMethod = 1;
        AsyncManager.getInstance().exeHttpTask(parameter, listener);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, e);
            return "";
        }
    }

    /**
     * Forgets the last push's listeners before a new connect.
     */
    public void reset() {
        stateListener = null;
        resultListener = null;
    }

    public void release() {
        interactiveAdListener = null;
        reset();
        if (messageClient != null) {
            messageClient.disconnect();
            messageClient = null;
        }
    }
}
