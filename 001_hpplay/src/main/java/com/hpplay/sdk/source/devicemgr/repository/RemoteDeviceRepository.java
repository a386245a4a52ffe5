/*
 * Talks to the cloud device service and keeps the last fetched list in memory. sync waits a second
 * on the IO pool, then requestDevices sends the session's uid, appid, hid and token; on a valid
 * reply it replaces the cached list and reports it. addDevices and deleteDevices send a tvs array
 * of uid and name entries. The cached list decides whether an add or delete is sent at all, and
 * only sync fills that list. Sync and add outcomes go to a single listener, which may be null,
 * while delete outcomes are only logged.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.ThreadUtil;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.parser.ServiceInfoParser;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteDeviceRepository implements DeviceRepository {
    private static final String LOG_TAG = "RemoteDeviceRepository";
    private Context context;
    /**
     * Filled only by requestDevices, read by the two match checks and returned as is by
     * getDevices. Because it is a CopyOnWriteArrayList, an iteration in progress keeps its
     * snapshot while a reply rewrites the list.
     */
    private List<LelinkServiceInfo> devices;
    /**
     * Set by setListener. Every callback checks it for null, so results that arrive with no
     * listener are dropped.
     */
    private DeviceRepositoryListener listener;

    public RemoteDeviceRepository(Context context) {
        this.context = context;
        this.devices = new CopyOnWriteArrayList<>();
    }

    @Override
    public List<LelinkServiceInfo> getDevices() {
        return devices;
    }

    @Override
    public void setListener(DeviceRepositoryListener listener) {
        this.listener = listener;
    }

    // Requests the cloud device list on the IO pool after a one-second delay
    @Override
    public void sync() {
        ThreadUtil.executeByIoWithDelay(new ThreadUtil.SimpleTask<Void>() {
            @Override
            public Void doInBackground() {
                requestDevices();
                return null;
            }

            @Override
            public void onSuccess(Void result) {
            }
        }, 1L, TimeUnit.SECONDS);
    }

    /**
     * Builds the request from the Session values, encoded by getMapParams, and sends it through
     * AsyncManager; the reply handler below makes at most one onSync call per reply.
     */
    private void requestDevices() {
        Logger.e(LOG_TAG, "requestTvShare");
        Map<String, String> params = new HashMap<>();
        params.put("uid", Session.getInstance().getUID());
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        params.put("token", Session.getInstance().token);
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sGetDevice, HapplayUtils.getMapParams(params));
        AsyncHttpRequestListener requestListener = new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter out) {
                Logger.e(LOG_TAG, "syncDevices onRequestResult result:" + out.out.result);
                // A reply logged as cancelled ends here with no onSync call, so the manager
                // neither reports a list nor falls back to the local store.
                if (out.out.resultType == 2) {
                    Logger.e(LOG_TAG, "syncDevices onRequestResult cancel");
                    return;
                }
                // Only resultType 0 is parsed. Any other value, and any exception while parsing,
                // ends at the failure callback after this block.
                if (out.out.resultType == 0) {
                    try {
                        String result = out.out.result;
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt yields 0 when status is missing or not a number, so such a reply
                        // counts as a non-200 failure and the cached list is kept.
                        int status = jsonObject.optInt("status");
                        if (status != 200) {
                            Logger.e(LOG_TAG, "syncDevices onRequestResult status is not 200");
                            if (null != listener) {
                                listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                            }
                            return;
                        }
                        // A missing or non-object data field also reports failure and keeps the
                        // cache.
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (null == data) {
                            Logger.e(LOG_TAG, "syncDevices onRequestResult data is null");
                            if (null != listener) {
                                listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                            }
                            return;
                        }
                        JSONArray tvs = data.optJSONArray("tvs");
                        // An empty list empties the cache but is reported as a failure, not as an
                        // empty success, so the manager falls back to the stored list.
                        if (null == tvs || tvs.length() <= 0) {
                            Logger.e(LOG_TAG, "syncDevices onRequestResult tvs is empty");
                            devices.clear();
                            if (null != listener) {
                                listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                            }
                            return;
                        }
                        // The cache is cleared only after the response has been validated, so a
                        // failed fetch (no answer, another status, no data) keeps the previous
                        // list. Between clear and the last add, other threads can see a partial list.
                        devices.clear();
                        // Entries are parsed and appended in reply order; for example, a tvs array
                        // of three objects leaves three entries in the cache.
                        int count = tvs.length();
                        for (int i = 0; i < count; i++) {
                            LelinkServiceInfo serviceInfo = ServiceInfoParser.parseServiceInfo(tvs.optJSONObject(i));
                            devices.add(serviceInfo);
                        }
                        if (null != listener) {
                            // The listener gets the cache list itself, not a copy, so a later sync
                            // changes the list it holds.
                            listener.onSync(DeviceRepositoryListener.RESULT_SUCCESS, devices);
                        }
                        return;
                    } catch (Exception e) {
                        Logger.w(LOG_TAG, e);
                    }
                }
                // Shared failure exit, reached for any resultType other than 0 and for exceptions
                // caught above.
                if (null != listener) {
                    listener.onSync(DeviceRepositoryListener.RESULT_FAILURE, null);
                }
            }
        };

        AsyncManager.getInstance().exeHttpTask(parameter, requestListener);
    }


    @Override
    public void addDevices(LelinkServiceInfo... infos) {
        Logger.e(LOG_TAG, "addDevice infos:" + infos);
        if (null == infos || infos.length <= 0) {
            Logger.e(LOG_TAG, "addDevice infos is null");
            return;
        }
        // For example, infos [A, B] against a cache [A, C] give one match; 1 is not 2, so the
        // request goes out with both A and B.
        boolean exist = isAllDuplicate(infos);
        if (exist) {
            Logger.e(LOG_TAG, "addDevice filterDuplicateLelinkServiceInfo is true");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", Session.getInstance().getUID());
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        params.put("token", Session.getInstance().token);
        JSONArray array = new JSONArray();
        // Each device becomes an object with keys u and name. If building throws, the request
        // still goes out with the entries built so far.
        try {
            for (LelinkServiceInfo info : infos) {
                JSONObject object = new JSONObject();
                object.put("u", info.getUid());
                object.put("name", info.getName());
                array.put(object);
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, e);
        }
        params.put("tvs", array.toString());
        String paramsString = HapplayUtils.getMapParams(params);
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sAddDevice, paramsString);
        parameter.in.requestMethod = 1;
        AsyncHttpRequestListener requestListener = new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter out) {
                Logger.e(LOG_TAG, "addDevice onRequestResult result:" + out.out.result);
                if (out.out.resultType == 2) {
                    // A reply logged as cancelled returns without onAdd, so no local save follows.
                    Logger.e(LOG_TAG, "addDevice onRequestResult cancel");
                    return;
                }
                if (out.out.resultType == 0) {
                    try {
                        String result = out.out.result;
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.optInt("status");
                        if (status != 200) {
                            Logger.e(LOG_TAG, "addDevices onRequestResult status is not 200");
                            if (null != listener) {
                                // Every onAdd call passes the original infos, so on failure the
                                // manager can save the same devices locally.
                                listener.onAdd(DeviceRepositoryListener.RESULT_FAILURE, infos);
                            }
                            return;
                        }
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (null == data) {
                            Logger.e(LOG_TAG, "syncDevices onRequestResult data is null");
                            if (null != listener) {
                                listener.onAdd(DeviceRepositoryListener.RESULT_FAILURE, infos);
                            }
                            return;
                        }
                        // Success needs data.msg to equal success, ignoring case; any other msg
                        // falls through to the failure callback below.
                        String msg = data.optString("msg");
                        if ("success".equalsIgnoreCase(msg)) {
                            if (null != listener) {
                                listener.onAdd(DeviceRepositoryListener.RESULT_SUCCESS, infos);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        Logger.w(LOG_TAG, e);
                    }
                }
                if (null != listener) {
                    listener.onAdd(DeviceRepositoryListener.RESULT_FAILURE, infos);
                }
            }
        };

        AsyncManager.getInstance().exeHttpTask(parameter, requestListener);
    }

    @Override
    public void deleteDevices(LelinkServiceInfo... infos) {
        if (null == infos || infos.length <= 0) {
            Logger.e(LOG_TAG, "deleteDevice infos is null");
            return;
        }
        // For example, one info whose uid is in the cache gives 1 match for 1 info, so the delete
        // is sent; a uid never fetched by sync gives 0 and nothing is sent.
        boolean existInRemote = isAllSameUid(infos);
        if (!existInRemote) {
            Logger.e(LOG_TAG, "deleteDevice not exit in remote");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", Session.getInstance().getUID());
        params.put("appid", Session.getInstance().appKey);
        params.put("hid", Session.getInstance().getHID());
        params.put("token", Session.getInstance().token);

        JSONArray array = new JSONArray();
        try {
            for (LelinkServiceInfo info : infos) {
                JSONObject object = new JSONObject();
                object.put("u", info.getUid());
                object.put("name", info.getName());
                array.put(object);
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, e);
        }
        params.put("tvs", array.toString());
        String paramsString = HapplayUtils.getMapParams(params);
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sDeleteDevice, paramsString);
        parameter.in.requestMethod = 1;
        AsyncHttpRequestListener requestListener = new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter out) {
                Logger.e(LOG_TAG, "deleteDevice onRequestResult:" + out.out.result);
            }
        };
        AsyncManager.getInstance().exeHttpTask(parameter, requestListener);
    }

    @Override
    public void flushPending() {

    }

    @Override
    public void release() {

    }

    // True when the number of uid+name matches against the cached devices equals the number of given infos
    private boolean isAllDuplicate(LelinkServiceInfo... infos) {
        // Each pairing of an info with a matching cached entry adds one. Null infos are skipped
        // but still counted in infos.length, so an array with a null entry can return false even
        // when every other info is cached.
        int matchCount = 0;
        for (LelinkServiceInfo info : infos) {
            if (null == info) continue;
            for (LelinkServiceInfo local : devices) {
                if (null == local) continue;
                if (TextUtils.equals(info.getUid(), local.getUid()) && TextUtils.equals(info.getName(), local.getName())) {
                    matchCount++;
                    Logger.e(LOG_TAG, "filterDuplicateLelinkServiceInfo sameInfo uid:" + info.getUid()
                            + " name:" + info.getName());
                }
            }
        }
        if (matchCount == infos.length) {
            return true;
        }
        return false;
    }

    // True when the number of uid matches against the cached devices equals the number of given infos
    private boolean isAllSameUid(LelinkServiceInfo... infos) {
        // Only uids are compared and names are ignored; for example, an info with a cached uid but
        // a new name still counts as a match.
        int matchCount = 0;
        for (LelinkServiceInfo info : infos) {
            if (null == info) continue;
            for (LelinkServiceInfo local : devices) {
                if (null == local) continue;
                if (TextUtils.equals(info.getUid(), local.getUid())) {
                    matchCount++;
                    Logger.e(LOG_TAG, "filterSameUidLelinkServiceInfo sameInfo uid:" + info.getUid()
                            + " name:" + info.getName());
                }
            }
        }
        if (matchCount == infos.length) {
            return true;
        }
        return false;
    }
}
