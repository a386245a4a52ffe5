/*
 * Sends a pin code lookup to the cloud with the session's app key, uid and token, and reports the
 * parsed receivers through the listeners captured when parse was called. The request asks for
 * fuzzy matching ("fuzzy" 1) only for a conference request while a fuzzy matching listener is set.
 * Listeners set later do not affect a request already sent.
 */
package com.hpplay.sdk.source.browse.pincode;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.api.IConferenceFuzzyMatchingPinCodeListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.parser.ServiceInfoParser;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the receiver behind a pin code: asks the cloud (CloudAPI.sPinCode, conference pin codes
 * CloudAPI.sConferencePinCode), which answers {"status":200,"data":{"tvs":[item, ...]}} with
 * items as the device list gives them. The listener gets 1 and the receiver; 0 when no receiver
 * has that pin; 2 when the cloud could not be asked. A conference pin code asked with a fuzzy
 * matching listener set matches every pin it begins; more than one match goes to that listener.
 */
public class PinCodeParser {
    private static final String TAG = "PinCodeParser";
    private IParceResultListener listener;
    private IConferenceFuzzyMatchingPinCodeListener fuzzyMatchingListener;

    public PinCodeParser(Context context) {
    }

    public void setParceResultListener(IParceResultListener listener) {
        this.listener = listener;
    }

    public void setFuzzyMatchingListener(IConferenceFuzzyMatchingPinCodeListener listener) {
        this.fuzzyMatchingListener = listener;
    }

    public void parse(final PinCodeRequest request) {
        // Captured now, so the answer goes to the listeners set at call time even if they change
        // before it arrives.
        final IParceResultListener resultListener = listener;
        // A request that is not a conference one never uses the fuzzy listener, and then "fuzzy"
        // is sent as "0".
        final IConferenceFuzzyMatchingPinCodeListener fuzzyListener = request.isConference ? fuzzyMatchingListener : null;
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("pin", request.pinCode);
        params.put("appid", Session.getInstance().appKey);
        params.put("uid", Session.getInstance().getUID());
        params.put("token", Session.getInstance().token);
        params.put("fuzzy", fuzzyListener == null ? "0" : "1");
        // The size is sent only when both values are positive; PinCodeRequest(String) leaves both
        // 0, so it sends none.
        if (request.width > 0 && request.height > 0) {
            params.put("w", String.valueOf(request.width));
            params.put("h", String.valueOf(request.height));
        }
        String url = request.isConference ? CloudAPI.sConferencePinCode : CloudAPI.sPinCode;
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url, HapplayUtils.getMapParams(params)),
                new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(AsyncHttpParameter out) {
                        // A transport failure answers 2 without reading the body.
                        if (out.out.resultType != 0) {
                            answer(resultListener, 2, null);
                            return;
                        }
                        List<LelinkServiceInfo> infos = new ArrayList<LelinkServiceInfo>();
                        try {
                            JSONObject json = new JSONObject(out.out.result);
                            JSONObject data = json.optJSONObject("data");
                            JSONArray tvs = data == null ? null : data.optJSONArray("tvs");
                            // The status is checked in the loop condition: a status other than
                            // 200, or no tvs array, leaves the list empty, which answers 0.
                            for (int i = 0; json.optInt("status") == 200 && tvs != null && i < tvs.length(); i++) {
                                LelinkServiceInfo info = ServiceInfoParser.parseServiceInfo(tvs.getJSONObject(i));
                                // Each receiver's pin comes from the item's "pin", falling back to
                                // the asked code, so fuzzy matches carry their full pins.
                                info.setPinCode(tvs.getJSONObject(i).optString("pin", request.pinCode));
                                infos.add(info);
                            }
                        } catch (Exception e) {
                            Logger.w(TAG, e);
                        }
                        // The fuzzy listener hears only of two or more matches, and the result
                        // listener then gets nothing. Without a fuzzy listener, several matches
                        // answer 1 with the first one.
                        if (infos.size() > 1 && fuzzyListener != null) {
                            fuzzyListener.onFuzzyMatching(infos);
                        } else if (infos.isEmpty()) {
                            answer(resultListener, 0, null);
                        } else {
                            answer(resultListener, 1, infos.get(0));
                        }
                    }
                });
    }

    /**
     * With no result listener set at call time, the answer is dropped.
     */
    private static void answer(IParceResultListener listener, int code, LelinkServiceInfo info) {
        if (listener != null) {
            listener.onParceResult(code, info);
        }
    }
}
