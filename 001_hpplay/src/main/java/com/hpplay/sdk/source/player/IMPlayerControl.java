/*
 * Drives playback on a receiver through a shared push client. It sends a start request and numeric
 * control commands to a fixed push endpoint, and turns the receiver's asynchronous state messages
 * into player-listener callbacks. setup must run first: it initialises the client singleton,
 * attaches both message listeners and loads the picture and audio support flags. start sends the
 * encoded media URL together with an optional encrypted extras string built by buildParams, and
 * the result listener decodes the reply for the session. The duration and period fields are shared
 * between progress messages and the end-of-playback decision in the state listener.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.message.MessageListener;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.util.Logger;
import com.hpplay.sdk.source.util.XorCipher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMPlayerControl extends BaseLelinkPlayer {
    private static final String TAG2 = "IMPlayerControl";
    private PublicCastClient castClient;
    public static final String KEY_SUPPORT_PIC = "key_support_pic";
    public static final String KEY_SUPPORT_AUDIO = "key_support_audio";

    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;

    private static final int TIMEOUT_SECONDS = 120;

    /**
     * Loaded once in setup from stored preferences with false as the default, so until something
     * stores true, start rejects the media types tied to these flags.
     */
    private boolean supportPic;
    private boolean supportAudio;
    private String pushPath = "/PushUrl";
    /**
     * Built once at construction from the cloud root plus pushPath, so changing pushPath
     * afterwards does not change this URL.
     */
    private String pushUrl = CloudAPI.sGLSBRoot + pushPath;

    /**
     * Last total length and position reported by a status 0 message; they are kept across messages
     * so a later status 3 can judge whether playback ended near its end.
     */
    private int duration = 0, period = 0;

    @Override
    public void setup(Context context, BrowserInfo info, LelinkServiceInfo lelinkServiceInfo) {
        super.setup(context, info, lelinkServiceInfo);
        // init must run before getInstance, since both listeners are attached to the instance it
        // returns.
        PublicCastClient.init(context);
        castClient = PublicCastClient.getInstance();
        castClient.setStateListener(stateListener);

        supportPic = Preference.getInstance().get(KEY_SUPPORT_PIC, false);
        supportAudio = Preference.getInstance().get(KEY_SUPPORT_AUDIO, false);
        PublicCastClient.getInstance().setResultListener(resultListener);
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    @Override
    public void release() {
        Logger.info("inconnect", "realse");
    }

    /**
     * Parses each state message as JSON; a missing "sid" or "st" throws, and the outer catch then
     * drops the whole message.
     */
    MessageListener stateListener = new MessageListener() {
        @Override
        public void onMsg(long timestamp, String msg) {
            super.onMsg(timestamp, msg);
            Logger.info(TAG2, "play state" + msg);
            try {
                JSONObject object = new JSONObject(msg);
                String cabackSid = object.getString("sid");
                int status = object.getInt("st");
                // Stays -1 when "std" is absent, which sends a status 3 message down to the
                // duration test below.
                int err = -1;
                try {
                    err = object.getInt("std");
                } catch (Exception e) {
                    Logger.error(TAG2, e);
                }

                Logger.info(TAG2, "state  " + status + "  cabackSid " + cabackSid + "  sid " + sessionId);
                // The callback sid is only logged; the branch taken depends on the status alone.
                switch (status) {
                    case 3:
                        if (playerListener != null) {
                            if (err == 0) {
                                playerListener.onCompletion();
                            } else if (err == 1) {
                                playerListener.onStop();
                            } else if ((duration - period < 5) && duration > 0) {
                                playerListener.onCompletion();
                            } else {
                                playerListener.onStop();
                            }
                        }
                        break;
                    case 0:
                        try {
                            // Both values arrive as strings; if period fails to parse, duration
                            // has already been overwritten while period keeps its older value, and
                            // no position update is sent.
                            duration = Integer.valueOf(object.getString("duration"));
                            period = Integer.valueOf(object.getString("period"));
                            if (playerListener != null) {
                                playerListener.onPositionUpdate(duration, period);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG2, e);
                        }
                        break;
                    case 1://被投端开始播放
                        if (playerListener != null) {
                            playerListener.onStart();
                        }
                        break;
                    // Status 4 is reported as an error instead of being passed to a listener
                    // callback.
                    case 4:
                        reportError(MODE_NONE, 210010, 210011);
                        break;
                    case 2://被投端暂停播放
                        if (playerListener != null) {
                            playerListener.onPause();
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG2, e);
            }
        }
    };

    @Override
    public void setOption(int key, Object... values) {

    }

    @Override
    public void start() {
        // Types whose support flag is false are rejected before any request is sent.
        if (playerInfo != null
                && ((playerInfo.getType() == 101 && !supportAudio)
                || (playerInfo.getType() == 103 && !supportPic))) {
            reportError(MODE_NONE, 210000, 210003);
            return;
        }
        String uri;
        // Type 2 goes through the mirror check and never reaches the push request.
        if (playerInfo.getType() == 2) {
            startMirrorCheck("");
            return;
        } else {
            try {
                // The URL is percent-encoded so it travels as a single parameter; if encoding
                // throws, start returns without reporting any error.
                uri = URLEncoder.encode(playerInfo.getUrl(), "utf-8");
            } catch (Exception e) {
                Logger.error(TAG2, e);
                return;
            }
        }

        Logger.info(TAG2, "im player start URL-->" + uri);

        // 开始投屏之前，把状态监听重设为当前的监听
        castClient.setStateListener(stateListener);

        // null when there is nothing extra to send.
        String extra = buildParams();
        // 发送推送
        castClient.push(pushUrl, uri, sessionId, playerInfo.getStartPosition(),
                playerInfo.getType(), extra,
                new AsyncHttpRequestListener() {

                    @Override
                    public void onRequestResult(AsyncHttpParameter parameter) {
                        String result = parameter.out.result;
                        Logger.info(TAG2, "start push result -->"
                                + result);
                        // Only the exact string "200" counts as success; any other body, including
                        // null, is reported as a start error.
                        if (TextUtils.equals(result, "200")) {
                            reportPushSend(4);
                            if (playerListener != null) {
                            }
                        } else {
                            reportError(MODE_NONE, 210000, 210004);
                        }
                    }

                });
    }

    /**
     * Builds a JSON array of at most two relevance entries, type 1 for player settings and type 2
     * for the media asset, in that order, and each is added only when session is non-null. The
     * array is URL-encoded and then XOR'd with the app secret, the reverse of the steps
     * resultListener applies to replies. Returns null when the array is empty or encoding fails.
     */
    private String buildParams() {
        JSONArray jsonArray = new JSONArray();
        // Player settings are sent only when a header is set or the loop mode is something other
        // than -1.
        if (!TextUtils.isEmpty(playerInfo.getHeader()) || -1 != playerInfo.getLoopMode()) {
            PlayerInfoBean playerInfoBean = playerInfo.getPlayInfoBean();
            playerInfoBean.setHeader(playerInfo.getHeader());
            playerInfoBean.setManifestVer(1);
            playerInfoBean.setSessionId(sessionId);
            playerInfoBean.setLoopMode(playerInfo.getLoopMode());
            playerInfoBean.setUri(Session.getInstance().getPushUri());

            if (session != null) {
                jsonArray.put(session.buildRelevantInfo(1,
                        playerInfoBean.encode().toString(), sessionId, true));
            }
        }
        if (playerInfo.getMediaAsset() != null) {
            MediaAssetBean mediaAssetBean = playerInfo.getMediaAsset();
            mediaAssetBean.setUri(Session.getInstance().getPushUri());
            if (session != null) {
                jsonArray.put(session.buildRelevantInfo(2,
                        mediaAssetBean.encode().toString(), sessionId, true));
            }
        }

        if (jsonArray.length() > 0) {
            String extraJsonStr = jsonArray.toString();
            try {
                return XorCipher.xor(URLEncoder.encode(extraJsonStr, "utf-8"), Session.getInstance().appSecret);
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG2, e);
            }
        }
        return null;
    }

    /**
     * Reads the "pc" field, undoes the XOR with the same app secret and then the URL encoding,
     * mirroring buildParams, and hands the text to the session; any parse failure is logged and
     * ignored.
     */
    private MessageListener resultListener = new MessageListener() {
        // 结果回调
        @Override
        public void onMsg(long timestamp, String msg) {
            super.onMsg(timestamp, msg);
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String pc = jsonObject.getString("pc");
                String result = XorCipher.xorText(pc, Session.getInstance().appSecret);
                try {
                    result = URLDecoder.decode(result, "utf-8");
                    Logger.info(TAG2, "result: " + result);
                    if (session != null) {
                        session.onRelevantInfoResult(result);
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.error(TAG2, e);
                }
            } catch (Exception e) {
                Logger.error(TAG2, e);
            }
        }
    };

    @Override
    public void pause() {
        // Each control request carries a command code and a value. Pause sends code 2 with value 0
        // and only reports failures; no pause callback is raised here, because the state
        // listener's status 2 raises onPause.
        castClient.control(pushUrl, 2, 0, sessionId, new AsyncHttpRequestListener() {

            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                String result = parameter.out.result;
                if (!TextUtils.equals(result, "200")) {
                    reportError(2, 210020, 210012);
                }
                Logger.info(TAG2, "push result -->" + result);
            }
        });
    }

    @Override
    public void resume() {
        // Unlike pause, a successful resume calls onStart directly instead of waiting for a status
        // message.
        castClient.control(pushUrl, 1, 0, sessionId,
                new AsyncHttpRequestListener() {

                    @Override
                    public void onRequestResult(AsyncHttpParameter parameter) {
                        String result = parameter.out.result;
                        if (TextUtils.equals(result, "200")) {
                            if (playerListener != null) {
                                playerListener.onStart();
                            }
                        } else {
                            reportError(2, 210040, 210012);
                        }
                        Logger.info(TAG2, "push result -->" + result);
                    }
                });
    }

    @Override
    public void seekTo(int seconds) {
        // Seek and the three volume commands share defaultListener, which only logs the result, so
        // their failures reach no listener.
        castClient.control(pushUrl, 4, seconds, sessionId, defaultListener);
    }


    @Override
    public void setVolume(int volume) {
        castClient.control(pushUrl, 5, volume, sessionId, defaultListener);
    }


    @Override
    public void addVolume() {
        castClient.control(pushUrl, 6, 0, sessionId, defaultListener);
    }


    @Override
    public void subVolume() {
        castClient.control(pushUrl, 7, 0, sessionId, defaultListener);
    }


    @Override
    public void stop() {
        // Mirroring is stopped locally before the stop command is sent, whether or not that
        // command later succeeds.
        if (mirrorStarted) {
            stopMirror();
        }
        castClient.control(pushUrl, 3, 0, sessionId, new AsyncHttpRequestListener() {

            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                String result = parameter.out.result;
                if (TextUtils.equals(result, "200")) {
                    if (playerListener != null) {
                        playerListener.onStop();
                    }
                } else {
                    reportError(2, 210030, 210012);
                }
                Logger.info(TAG2, "push result -->" + result);
            }
        });
    }

    public void stopMirror() {
        // The flag is cleared first, so it ends up false even when mirrorManager is null.
        mirrorStarted = false;
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }


    AsyncHttpRequestListener defaultListener = new AsyncHttpRequestListener() {

        @Override
        public void onRequestResult(AsyncHttpParameter parameter) {
            String result = parameter.out.result;
            if (!TextUtils.equals(result, "200")) {

            }
            Logger.info(TAG2, "push result -->" + result);
        }
    };
}
