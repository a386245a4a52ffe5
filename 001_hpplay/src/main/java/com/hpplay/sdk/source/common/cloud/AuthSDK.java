/*
 * Sends the app key, the current time and a hash signed with the secret to CloudAPI.sAuth, then
 * reads the answer in the HTTP callback. A passing answer stores tid and token in the Session and
 * marks verification in Preference before any listener is told. Each registered listener then
 * hears success or failure on the main looper. Each answer, passing or not, overwrites
 * mAuthStatusCode.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.global.PreferenceKey;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.Logger;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence check: asks the cloud whether the app's key and secret are valid. The answer
 * {"status":200,"data":{"tid":..,"token":..}} passes it; any other status (402: the key is
 * blocked) or no answer (-1) fails it. Listeners hear the answer on the main thread.
 */
public class AuthSDK {
    private static final String TAG = "AuthSDK";
    /**
     * The status of the last answer, 0 before any.
     */
    public static volatile int mAuthStatusCode;
    private final Context context;
    /**
     * Copy-on-write, so a listener added while the main thread iterates does not disturb that
     * pass.
     */
    private final List<AuthListener> listeners = new CopyOnWriteArrayList<AuthListener>();

    public AuthSDK(Context context) {
        this.context = context;
    }

    public void addAuthListener(AuthListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void init(String appKey, String appSecret, String appVersion) {
        String time = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appid", appKey);
        params.put("t", time);
        // The secret itself is not among the parameters, only this MD5 of key, secret and time,
        // which changes with t on each call.
        params.put("sign", HapplayUtils.md5Digest(appKey + appSecret + time));
        params.put("ver", appVersion == null ? "" : appVersion);
        params.put("pv", Constant.AUTH_PROTOCOL_VER);
        params.put("hid", Session.getInstance().getHID());
        params.put("uid", Session.getInstance().getUID());
        params.put("pkg", context.getPackageName());
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sAuth, HapplayUtils.getMapParams(params));
        parameter.in.requestMethod = 1;
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter result) {
                onAnswer(result);
            }
        });
    }

    private void onAnswer(AsyncHttpParameter result) {
        int status = Constant.AUTH_ERROR;
        String tid = null;
        String token = null;
        try {
            // A transport failure or an empty body leaves the status at AUTH_ERROR.
            if (result.out.resultType == 0 && !TextUtils.isEmpty(result.out.result)) {
                JSONObject json = new JSONObject(result.out.result);
                // A missing status also counts as AUTH_ERROR.
                status = json.optInt(Constant.KEY_STATUS, Constant.AUTH_ERROR);
                JSONObject data = json.optJSONObject(Constant.KEY_DATA);
                if (data != null) {
                    tid = data.optString("tid", null);
                    token = data.optString("token", null);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        final boolean passed = status == 200 && !TextUtils.isEmpty(token);
        // Example: 200 with a token keeps 200 and passes; 200 without a token is reported as
        // AUTH_ERROR; 402 is reported as 402.
        final int code = passed || status != 200 ? status : Constant.AUTH_ERROR;
        mAuthStatusCode = code;
        Logger.info(TAG, "auth answer: " + code);
        if (passed) {
            // Written before the post below, so onAuthSuccess, and later requests that read
            // Session.token such as pin code lookups, see the new values.
            Session.getInstance().tid = tid;
            Session.getInstance().token = token;
            Preference.getInstance().put(PreferenceKey.KEY_SDK_VERIFY_SUCCESSFUL, true);
        }
        // Final copies for the runnable; they are null when the answer held no data.
        final String fTid = tid;
        final String fToken = token;
        // Listeners are called on the main looper, whatever thread delivered the HTTP answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthListener listener : listeners) {
                    if (passed) {
                        listener.onAuthSuccess(fTid, fToken);
                    } else {
                        listener.onAuthFailed(code);
                    }
                }
            }
        });
    }
}
