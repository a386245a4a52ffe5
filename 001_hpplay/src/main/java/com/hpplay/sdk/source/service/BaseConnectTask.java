package com.hpplay.sdk.source.service;

import android.content.Context;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.player.BaseLelinkPlayer;
import com.hpplay.sdk.source.protocol.PassthroughChannel;
import com.hpplay.sdk.source.util.ChannelOptions;

/**
 * The connection to one receiver over one link type (getType(): 1 Lelink, 3 DLNA, 4 cloud, 5 new
 * Lelink). LinkServiceController fills in context, serviceInfo and deviceListener, adds the task
 * to LelinkServicePool and calls connect(). A subclass connects, makes its player and calls
 * reportStatus(1); it tells deviceListener.onDisconnect when the receiver goes away, or its
 * ConnectListener when the link type failed and another may be tried. release() takes the task
 * out of the pool.
 */
public abstract class BaseConnectTask {
    public LelinkServiceInfo serviceInfo;
    public PassthroughChannel infoSender;
    /**
     * Set for a task that start() without a target receiver leaves out.
     */
    public boolean excluded;
    protected Context context;
    protected IConnectListener deviceListener;
    protected volatile boolean released;
    protected int failCount;
    protected int intervalSeconds = 10;
    protected long sleepMillis = 10000;
    private String sessionId;

    public abstract void setListener(ConnectListener listener);

    public abstract LelinkServiceInfo getServiceInfo();

    public abstract BaseLelinkPlayer getPlayer();

    public abstract boolean isConnected();

    public abstract int getType();

    public abstract void disconnect();

    public void connect() {
        released = false;
        failCount = 0;
        sessionId = ChannelOptions.createSessionId();
    }

    public int getConnectType() {
        return getType();
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Status 1: connected; the receiver is marked so and deviceListener told.
     */
    protected void reportStatus(int status) {
        if (status == 1 && serviceInfo != null) {
            serviceInfo.setConnect(true);
            if (deviceListener != null) {
                deviceListener.onConnect(serviceInfo, getType());
            }
        }
    }

    /**
     * Resets the keep-alive counters of a failed connect.
     */
    protected void stopTimers() {
        failCount = 0;
        intervalSeconds = 10;
    }

    public void release() {
        released = true;
        LelinkServicePool.getInstance().remove(this);
    }
}
