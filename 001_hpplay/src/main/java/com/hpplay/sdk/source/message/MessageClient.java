/*
 * Builds a client for the IM server and passes received messages on. toImServer reads the server
 * address from CloudAPI and the user's identity from Session to construct the client. The
 * overridden hooks receive connection, auth, heartbeat and message events from BaseMessageClient.
 * Only onMessage reaches the application, through the listener given to setListener; the other
 * hooks just log.
 */
package com.hpplay.sdk.source.message;

import android.text.TextUtils;

import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;

public class MessageClient extends BaseMessageClient {
    private final String TAG = "MessageClient";
    /**
     * Receiver for onMessage; while null, messages are only logged.
     */
    private MessageListener listener;

    public MessageClient(String host, int port, String uid, String appId, String token) {
        super(host, port, uid, appId, token);
    }

    /**
     * A client to the IM server at CloudAPI.sImServer ("host:port") as this user, or null while
     * none is set.
     */
    public static MessageClient toImServer() {
        String server = CloudAPI.sImServer;
        if (TextUtils.isEmpty(server) || !server.contains(":")) {
            return null;
        }
        Session session = Session.getInstance();
        int colon = server.lastIndexOf(':');
        return new MessageClient(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)),
                session.getUID(), session.appKey, session.token);
    }

    @Override
    protected void onMessageAll(Long messageType, Long messageVer, Long timestamp, Long dataID, Long dataLength, String data) {
        IMSDKLog.logWarnAlt(TAG, "messageReceived all");
    }

    @Override
    protected void onMessageSimple(String data) {
        IMSDKLog.logWarnAlt(TAG, "messageReceived simple");
    }

    @Override
    protected void onMessage(long calOpt, String callData) {
        IMSDKLog.logDebugAlt(TAG, "messageReceived opt: " + calOpt + "  msg: " + callData);
        if (listener != null) {
            listener.onMsg(calOpt, callData);
        }
    }

    @Override
    protected void onHeartBeat() {
        IMSDKLog.logDebugAlt(TAG, "heartBeatReceived");
    }

    @Override
    protected void onAuthSuccess() {
        IMSDKLog.logWarnAlt(TAG, "authSuccess");

    }

    @Override
    protected void onConnected(boolean isReconnect) {
        IMSDKLog.logWarnAlt(TAG, "connected");

    }

    @Override
    protected void onDisconnected() {
        IMSDKLog.logWarnAlt(TAG, "disconnected");

    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
