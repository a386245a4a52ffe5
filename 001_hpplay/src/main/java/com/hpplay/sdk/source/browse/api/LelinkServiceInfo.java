package com.hpplay.sdk.source.browse.api;

import android.text.TextUtils;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One receiver, joining what each way of finding it saw (one BrowserInfo per link type: 1 Lelink,
 * 3 DLNA, 4 cloud). It is online while any of them is.
 */
public class LelinkServiceInfo implements Comparable<LelinkServiceInfo> {
    private String uid;
    private String name;
    private String ip;
    private int port;
    private int createType;
    private String packageName;
    private String manufacturer;
    private String pinCode;
    private boolean connect;
    private final Map<Integer, BrowserInfo> browserInfos = new ConcurrentSkipListMap<Integer, BrowserInfo>();

    public LelinkServiceInfo(int serviceType, BrowserInfo info) {
        updateByBroserInfo(serviceType, info);
    }

    /**
     * A newly found BrowserInfo replaces the one of its link type; its non-empty name, ip and uid
     * replace the receiver's, the Lelink one also gives the port.
     */
    public void updateByBroserInfo(int serviceType, BrowserInfo info) {
        if (info == null) {
            return;
        }
        createType = serviceType;
        browserInfos.put(info.getType(), info);
        if (!TextUtils.isEmpty(info.getName())) {
            name = info.getName();
        }
        if (!TextUtils.isEmpty(info.getIp())) {
            ip = info.getIp();
        }
        if (!TextUtils.isEmpty(info.getUid())) {
            uid = info.getUid();
        }
        if (info.getType() == Constant.LINK_TYPE_LELINK && info.getPort() > 0) {
            port = info.getPort();
        }
        String pkg = info.getExtras().get("packagename");
        if (!TextUtils.isEmpty(pkg)) {
            packageName = pkg;
        }
    }

    /**
     * An alive check result only changes whether the stored BrowserInfo of its link type is alive
     * and online; it is stored as it is when none of that type is.
     */
    public void updateByAliveBroserInfo(BrowserInfo info) {
        if (info == null) {
            return;
        }
        BrowserInfo old = browserInfos.get(info.getType());
        if (old == null) {
            updateByBroserInfo(info.getServiceType(), info);
        } else if (old != info) {
            old.setAlive(info.isAlive());
            old.setOnline(info.isOnline());
        }
    }

    public boolean isOnLine() {
        for (BrowserInfo info : browserInfos.values()) {
            if (info.isOnline()) {
                return true;
            }
        }
        return false;
    }

    public Map<Integer, BrowserInfo> getBrowserInfos() {
        return browserInfos;
    }

    /**
     * The link types joined by ",", for example "Lelink,DLNA".
     */
    public String getTypes() {
        StringBuilder builder = new StringBuilder();
        for (Integer type : browserInfos.keySet()) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(type == Constant.LINK_TYPE_LELINK ? "Lelink" : type == Constant.LINK_TYPE_DLNA ? "DLNA"
                    : type == Constant.LINK_TYPE_PUBLIC ? "IM" : String.valueOf(type));
        }
        return builder.toString();
    }

    public String getUid() {
        return uid;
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

    public int getCreateType() {
        return createType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    /**
     * Receivers found over Lelink come first, then by name (ignoring case), then by ip.
     */
    @Override
    public int compareTo(LelinkServiceInfo other) {
        boolean lelink = browserInfos.containsKey(Constant.LINK_TYPE_LELINK);
        if (lelink != other.browserInfos.containsKey(Constant.LINK_TYPE_LELINK)) {
            return lelink ? -1 : 1;
        }
        int byName = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(other.name));
        return byName != 0 ? byName : String.valueOf(ip).compareTo(String.valueOf(other.ip));
    }

    /**
     * The same receiver: equal uids when both have one, else equal name and ip.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LelinkServiceInfo)) {
            return false;
        }
        LelinkServiceInfo other = (LelinkServiceInfo) o;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(other.uid)) {
            return uid.equals(other.uid);
        }
        return TextUtils.equals(name, other.name) && TextUtils.equals(ip, other.ip);
    }

    @Override
    public int hashCode() {
        // equals may match by uid or by name and ip, so no field can go into the hash.
        return 1;
    }

    /**
     * The receiver and its BrowserInfos as JSON, as the local device list stores it.
     */
    public JSONObject encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid).put("name", name).put("ip", ip).put("port", port)
                    .put("createType", createType).put("pinCode", pinCode);
            JSONArray infos = new JSONArray();
            for (BrowserInfo info : browserInfos.values()) {
                infos.put(new JSONObject().put("type", info.getType()).put("createType", info.getServiceType())
                        .put("name", info.getName()).put("ip", info.getIp()).put("port", info.getPort())
                        .put("uid", info.getUid()).put("extras", new JSONObject(info.getExtras())));
            }
            json.put("browserInfos", infos);
        } catch (JSONException e) {
            // only thrown for non-finite numbers, which none of these are
        }
        return json;
    }

    @Override
    public String toString() {
        return "LelinkServiceInfo{uid=" + uid + ", name=" + name + ", ip=" + ip + ", port=" + port
                + ", types=" + getTypes() + ", online=" + isOnLine() + "}";
    }
}
