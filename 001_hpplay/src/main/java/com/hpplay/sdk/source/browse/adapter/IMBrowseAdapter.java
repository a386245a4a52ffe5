/*
 * start opens at most one MessageClient and installs its message listener before calling
 * connect(). Each message is parsed and its receivers are pushed to the adapter's current
 * listener. stop disconnects the client and drops it so that a later start can open a new one.
 * Both methods are synchronized on the adapter, so a start and a stop cannot interleave.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.ServiceChangeListener;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.message.MessageClient;
import com.hpplay.sdk.source.message.MessageListener;
import com.hpplay.sdk.source.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browsing for receivers reached through the cloud: logs in to the IM server at
 * CloudAPI.sImServer ("host:port") as this user, which names the receivers logged in for it in a
 * message {"tvs":[{"u":uid,"name":..},..]}; each is reported as a BrowserInfo of type 4.
 */
public class IMBrowseAdapter extends BaseBrowseAdapter {
    private static final String TAG = "IMBrowseAdapter";
    private MessageClient client;

    public IMBrowseAdapter(Context context, ServiceChangeListener listener, boolean passive) {
        super(context, listener, passive);
    }

    @Override
    public synchronized void start() {
        // Returns early if a client already exists or if toImServer() yields null; in the second
        // case client is left null, so a later start tries again.
        if (client != null || (client = MessageClient.toImServer()) == null) {
            return;
        }
        client.setListener(new MessageListener() {
            @Override
            public void onMsg(long timestamp, String msg) {
                super.onMsg(timestamp, msg);
                // Any malformed entry, such as a missing "u", an item that is not an object, or an
                // unparsable message, throws and is logged. The rest of the array is then skipped,
                // but entries before it were already reported.
                try {
                    JSONArray tvs = new JSONObject(msg).optJSONArray("tvs");
                    // A message without a "tvs" array reports nothing. For example,
                    // {"tvs":[{"u":"a"},{"u":"b","name":"TV"}]} reports two receivers, the first
                    // with a null name.
                    for (int i = 0; tvs != null && i < tvs.length(); i++) {
                        BrowserInfo info = new BrowserInfo(Constant.LINK_TYPE_PUBLIC, Constant.CREATE_TYPE_BROADCAST);
                        info.setUid(tvs.getJSONObject(i).getString("u"));
                        info.setName(tvs.getJSONObject(i).optString("name", null));
                        info.setOnline(true);
                        // Read once into a local because release() can null listener between the
                        // check and the call.
                        ServiceChangeListener target = listener;
                        if (target != null) {
                            target.serviceAdded(info);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
        client.connect();
    }

    @Override
    public synchronized void stop() {
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    @Override
    public void handleServiceInfo(BrowserInfo info) {
    }
}
