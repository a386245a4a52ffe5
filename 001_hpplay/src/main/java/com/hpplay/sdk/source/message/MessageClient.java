package com.hpplay.sdk.source.message;

/**
 * Only onMessage passes data on. Every other callback is logged and goes no further.
 */
public class MessageClient extends BaseMessageClient {
    private final String TAG = "MessageClient";
    private MessageListener listener;

    public MessageClient(String host, int port, String uid, String appId, String token) {
        super(host, port, uid, appId, token);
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
        // With no listener set, the message is logged and then dropped.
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

    /**
     * Replaces any earlier listener. Passing null stops forwarding from onMessage.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
