/*
 * Keeps an in-memory list of devices that mirrors a JSON array stored in Preference under
 * "key_local_service_config". Reads are queued as messages and run on the supplied looper's
 * thread. Each read refills the list from storage and reports it to the listener. Saves,
 * replacements and clears run on the caller's thread and write the whole array back.
 * getServiceInfos hands out this same list object, and release detaches the listener and stops the
 * looper.
 */
package com.hpplay.sdk.source.devicemgr.local;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.parser.ServiceInfoParser;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.devicemgr.repository.DeviceRepositoryListener;
import com.hpplay.sdk.source.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDeviceHandler extends Handler {
    public static final String TAG = "LocalDeviceHandler";
    private Preference preference;
    private List<LelinkServiceInfo> serviceInfos;// cached list of local device
    private DeviceRepositoryListener listener;

    private static final int MSG_READ_SERVICES = 0;

    public LocalDeviceHandler(Looper looper) {
        super(looper);
        Logger.i(TAG, "LocalDeviceHandler Constru");
        // CopyOnWriteArrayList lets holders of getServiceInfos' list iterate while the looper
        // thread and saveServiceInfo modify it. It also lets saveServiceInfo remove an entry
        // mid-loop without a ConcurrentModificationException.
        serviceInfos = new CopyOnWriteArrayList<>();
        preference = Preference.getInstance();
    }

    public List<LelinkServiceInfo> getServiceInfos() {
        return serviceInfos;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_READ_SERVICES:
                readServiceInfos((Boolean) msg.obj);
                break;
        }
        super.handleMessage(msg);
    }

    public void setListener(DeviceRepositoryListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the read to the looper instead of running it here; isAddToCloud picks which listener
     * callback receives the result.
     */
    public void requestReadServiceInfos(boolean isAddToCloud) {
        Message message = Message.obtain();
        message.obj = isAddToCloud;
        message.what = MSG_READ_SERVICES;
        sendMessage(message);
    }

    private void readServiceInfos(boolean isAddToCloud) {
        Logger.i(TAG, "readServiceInfos");
        String jsonString = preference.get("key_local_service_config", null);
        // Empty or absent storage leaves the cached list as it was, and the listener is still
        // called with it.
        if (!TextUtils.isEmpty(jsonString)) {
            serviceInfos.clear();
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    LelinkServiceInfo lelinkServiceInfo = ServiceInfoParser.fromJson(jsonObject);
                    serviceInfos.add(lelinkServiceInfo);
                }
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
            Logger.i(TAG, "readServiceInfos jsonString-->" + jsonString);
        }
        if (null != listener) {
            if (isAddToCloud) {
                listener.onLocalAddToCloud(serviceInfos);
            } else {
                listener.onSync(DeviceRepositoryListener.RESULT_SUCCESS, serviceInfos);
            }
        }
    }

    private void writeServiceInfos(List<LelinkServiceInfo> lelinkServiceInfos) {
        Logger.i(TAG, "writeServiceInfos");
        if (null != lelinkServiceInfos) {
            String jsonString = encodeServiceInfos(lelinkServiceInfos);
            preference.put("key_local_service_config", jsonString);
        }
    }

    /**
     * For a cached entry that isSameService matches: if only the new info has a public link, that
     * link is copied into the cached entry. If only the cached entry has one, every link of the
     * new info is copied in. If both have one, the public, Lelink and DLNA links are copied.
     */
    public void saveServiceInfo(LelinkServiceInfo lelinkServiceInfo) {
        if (null == serviceInfos) {
            return;
        }
        boolean isSyncCache = false;
        if (!serviceInfos.isEmpty()) {
            for (LelinkServiceInfo serviceInfo : serviceInfos) {
                if (isSameService(serviceInfo, lelinkServiceInfo)) {
                    if (lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) != null && serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) == null) {
                        serviceInfo.updateByBroserInfo(Constant.CREATE_TYPE_LOCAL_CACHE, lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC));
                        isSyncCache = true;
                        break;
                    } else if (lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) == null && serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) != null) {
                        for (Integer type : lelinkServiceInfo.getBrowserInfos().keySet()) {
                            serviceInfo.updateByBroserInfo(Constant.CREATE_TYPE_LOCAL_CACHE, lelinkServiceInfo.getBrowserInfos().get(type));
                        }
                        isSyncCache = true;
                        break;
                    } else if (lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) != null && serviceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) != null) {
                        isSyncCache = true;
                        if (lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC) != null) {
                            serviceInfo.updateByBroserInfo(Constant.CREATE_TYPE_LOCAL_CACHE, lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_PUBLIC));
                        }
                        if (lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_LELINK) != null) {
                            serviceInfo.updateByBroserInfo(Constant.CREATE_TYPE_LOCAL_CACHE, lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_LELINK));
                        }
                        if (lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_DLNA) != null) {
                            serviceInfo.updateByBroserInfo(Constant.CREATE_TYPE_LOCAL_CACHE, lelinkServiceInfo.getBrowserInfos().get(Constant.LINK_TYPE_DLNA));
                        }
                        break;
                    }
                    // Reached when neither side has a public link: the old entry is dropped so the
                    // append below replaces it, moving it to the end of the list.
                    serviceInfos.remove(serviceInfo);
                    break;
                }
            }
        }
        // A merge leaves membership unchanged, so onSync fires only on an append; an empty uid
        // blocks the append, so an entry removed above is then lost.
        if (!isSyncCache && !TextUtils.isEmpty(lelinkServiceInfo.getUid())) {
            serviceInfos.add(lelinkServiceInfo);
            if (null != listener) {
                listener.onSync(DeviceRepositoryListener.RESULT_SUCCESS, serviceInfos);
            }
        }

        // Storage is rewritten on every call, even when nothing changed.
        String jsonString = encodeServiceInfos(serviceInfos);
        preference.put("key_local_service_config", jsonString);
    }

    /**
     * Writes only to storage; the in-memory list keeps its old contents until the next read
     * request reloads it.
     */
    public void replaceServiceInfos(List<LelinkServiceInfo> list) {
        String jsonString = encodeServiceInfos(list);
        preference.put("key_local_service_config", jsonString);
    }

    public void removeAllServiceInfos() {
        Logger.i(TAG, "removeAllLocalServiceInfo");
        if (null != serviceInfos) {
            serviceInfos.clear();
            writeServiceInfos(serviceInfos);
        }
    }

    /**
     * Null or empty input yields "[]", so each write stores a parseable array.
     */
    private String encodeServiceInfos(List<LelinkServiceInfo> serviceInfos) {
        JSONArray array = new JSONArray();
        if (null != serviceInfos && !serviceInfos.isEmpty()) {
            for (LelinkServiceInfo serviceInfo : serviceInfos) {
                array.put(serviceInfo.encode());
            }
        }
        return array.toString();
    }

    public void release() {
        if (null != listener) {
            listener = null;
        }
        // Pending reads are discarded first. The looper comes from the constructor's caller, so
        // quitting it stops every handler on it, and later read requests are never handled.
        removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= 18) {
            getLooper().quitSafely();
        } else {
            getLooper().quit();
        }
    }

    /**
     * A uid match decides first; otherwise name and IP must both be equal, so uids "a" and "b"
     * with the same name and IP still match. TextUtils.equals counts two nulls as equal.
     */
    private boolean isSameService(LelinkServiceInfo serviceInfo, LelinkServiceInfo lelinkServiceInfo) {
        if (null != serviceInfo.getUid() && null != lelinkServiceInfo.getUid()) {
            if (TextUtils.equals(serviceInfo.getUid(), lelinkServiceInfo.getUid())) {
                return true;
            }
        }
        if (TextUtils.equals(serviceInfo.getName(), lelinkServiceInfo.getName())
                && TextUtils.equals(serviceInfo.getIp(), lelinkServiceInfo.getIp())) {
            return true;
        }
        return false;
    }
}
