package com.hpplay.sdk.source.browse.data;

import com.hpplay.sdk.source.common.global.Constant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One receiver as one way of finding it saw it: link type 1 Lelink, 3 DLNA, 4 cloud (IM); create
 * type 1 broadcast, 2 QR code, 3 local cache, 4 remote cache, 5 pin code, 6 conference.
 */
public class BrowserInfo implements Serializable {
    private final int type;
    private final int createType;
    private String name;
    private String ip;
    private int port;
    private String uid;
    private volatile boolean alive = true;
    private volatile boolean online;
    private HashMap<String, String> extras = new HashMap<String, String>();

    public BrowserInfo(int type, int createType) {
        this.type = type;
        this.createType = createType;
    }

    public int getType() {
        return type;
    }

    public int getServiceType() {
        return createType;
    }

    /**
     * 0 checked by a TCP connect to the receiver, 1 through the cloud (cloud receivers).
     */
    public int getConnectType() {
        return type == Constant.LINK_TYPE_PUBLIC ? Constant.CONNECT_TYPE_HTTP : Constant.CONNECT_TYPE_TCP;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The receiver's Lelink uid ("u" in its extras); a DLNA renderer that is no Lelink receiver has
     * none.
     */
    public String getLelinkId() {
        return extras.get("u");
    }

    /**
     * The receiver's model ("model" in its extras).
     */
    public String getModel() {
        return extras.get("model");
    }

    /**
     * The receiver's advertised keys (the mDNS TXT record for Lelink).
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras == null ? new HashMap<String, String>() : new HashMap<String, String>(extras);
    }

    @Override
    public String toString() {
        return "BrowserInfo{type=" + type + ", createType=" + createType + ", name=" + name + ", ip=" + ip
                + ", port=" + port + ", uid=" + uid + ", online=" + online + ", extras=" + extras + "}";
    }
}
