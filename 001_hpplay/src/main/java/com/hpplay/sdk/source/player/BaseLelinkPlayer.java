/*
 * Base class for a player that drives playback on a remote renderer. setup stores the context,
 * connection parameters and service info, and setDataSource stores the media description;
 * subclasses implement the transport commands. Shared helpers send analytics reports through
 * SourceDataReport and pass errors to the listener. startMirrorCheck checks the mirror
 * preconditions and then lets startMirrorPlayback build a MirrorInfoBean from playerInfo options
 * for mirrorManager. The mirror helpers read playerInfo without a null check, so they need
 * setDataSource first and no release in between. The capability queries return false and the
 * danmaku methods do nothing unless a subclass overrides them.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.protocol.PassthroughChannel;
import com.hpplay.sdk.source.util.DeviceConfig;

/**
 * 投屏SDK的投射逻辑操作基类，如开始播放、停止播放等
 */
public abstract class BaseLelinkPlayer {

    private static final String TAG = "BaseLelinkPlayer";
    public static final int TYPE_CAST = 0;
    public static final int TYPE_MIRROR = 1;
    public static final int TYPE_DANMAKU = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_AUDIO = 4;
    /**
     * context, playerInfo, connectParams and serviceInfo are filled by setup and setDataSource,
     * and release nulls them again; session is set only by setSession and release leaves it.
     */
    public Context context;
    public LelinkPlayerInfo playerInfo;
    public BrowserInfo connectParams;
    public LelinkServiceInfo serviceInfo;
    public PassthroughChannel session;
    /**
     * Set true by startMirrorPlayback only when a mirrorManager exists; nothing in this class
     * resets it.
     */
    protected boolean mirrorStarted;
    /**
     * Read by DlnaPlayerControl.onPlaybackStopped to tear down its worker thread when a stop
     * result arrives after release.
     */
    protected boolean released = false;
    /**
     * May be null; reportError checks it before calling onError, while startMirrorPlayback hands
     * it to mirrorManager as it is.
     */
    protected ILelinkPlayerListener playerListener;
    /**
     * Never assigned in this class; while it stays null, startMirrorPlayback returns without
     * effect.
     */
    protected ILelinkMirrorManager mirrorManager;
    /**
     * Set by setExtraInfo and used to tag every report and the MirrorInfoBean. DlnaPlayerControl
     * copies it into its handler title during setup, so it must be set before setup to reach that
     * handler.
     */
    protected String sessionId;
    private String uri;

    public void setDataSource(LelinkPlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
    }

    /**
     * 设置会话对象，以便控制对方端
     *
     * @param session
     */
    public void setSession(PassthroughChannel session) {
        this.session = session;
    }


    /**
     * 初始化设置
     *
     * @param context
     * @param connectParams 设备连接参数
     * @param serviceInfo   对方服务数据类
     */
    public void setup(Context context, BrowserInfo connectParams, LelinkServiceInfo serviceInfo) {
        this.context = context;
        this.connectParams = connectParams;
        this.serviceInfo = serviceInfo;

    }

    public abstract void setPlayerListener(ILelinkPlayerListener listener);

    public void setExtraInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    String getUri() {
        return uri;
    }

    void setUri(String uri) {
        this.uri = uri;
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void seekTo(int seconds);

    public abstract void setVolume(int volume);

    public abstract void addVolume();

    public abstract void subVolume();

    public abstract void stop();

    public boolean canPlayLocalPhoto(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public boolean canPlayLocalVideo(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public boolean canPlayLocalAudio(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public boolean canPlayOnliePhoto(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public boolean canPlayOnlieVideo(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public boolean canPlayOnlieAudio(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public boolean canPlayScreen(LelinkServiceInfo lelinkServiceInfo) {
        return false;
    }

    public void sendDanmaku(Object obj) {

    }

    public void sendDanmakuProperty(DanmakuPropertyBean danmakuPropertyBean) {

    }

    public abstract void setOption(int key, Object... values);

    /**
     * 接口调用，上报日志
     */
    protected void reportPushSend(int type) {
        // Skips the report when no data source is set, for example after release. The report
        // itself always passes 1 as its type value.
        if (null != playerInfo) {
            SourceDataReport.getInstance().onPushSend(sessionId, type, 1, null, null);
        }
    }

    /**
     * Stops at the first failed check and reports it with action 1, which means a mirror report:
     * first a missing intent in playerInfo, then an Android version below Lollipop (API 21).
     */
    protected void startMirrorCheck(final String extParams) {
        if (playerInfo.getIntent() == null) {
            reportError(1, 211000, 211003);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            reportError(1, 211000, 211001);
            return;
        }
        startMirrorPlayback(playerInfo.getIntent(), extParams);
    }

    /**
     * 执行投屏投射数据源
     *
     * @param data 投屏需要的数据源
     */
    public void startMirrorPlayback(Intent data, String extString) {
        // Without a mirrorManager nothing happens: mirrorStarted stays false and no error is
        // reported.
        if (mirrorManager != null) {
            mirrorStarted = true;
            MirrorInfoBean bean = new MirrorInfoBean();
            mirrorManager.setPlayerListener(playerListener);
            mirrorManager.setResolutionLevel(playerInfo.getResolutionLevel());
            mirrorManager.setBitrateLevel(playerInfo.getBitRateLevel());
            // Options are looked up in playerInfo by numeric key and cast to Boolean.
            bean.setAutoBitRate((Boolean) playerInfo.getOption(1048625));
            bean.setAudioEnable(playerInfo.isMirrorAudioEnable());
            bean.setSessionId(sessionId);
            bean.setmUri(getUri());
            if (playerInfo.getOption(1048592) != null) {
                bean.setFullScreen((Boolean) playerInfo.getOption(1048592));
            }
            // Runs after the option, so the device-wide full-screen setting overrides an option
            // value of false.
            if (DeviceConfig.isFullScreenMirror()) {
                bean.setFullScreen(true);
            }
            bean.setScreenCode(extString);
            // Cloud mirroring is flagged only when the concrete subclass also implements
            // IMPlayerControl.
            bean.setCloudMirror(this instanceof IMPlayerControl);
            if (playerInfo.getOption(1048658) != null) {
                bean.setUseRealResolution((Boolean) playerInfo.getOption(1048658));
            }
            mirrorManager.startMirror(data, connectParams, bean);
        }
    }

    /**
     * 发送错误
     *
     * @param action
     * @param errCode
     * @param extra
     */
    protected void reportError(int action, int errCode, int extra) {
        // Action 0 sends a push report and action 1 sends a mirror report that includes the uri;
        // any other action, such as 2 from DlnaPlayerControl, skips reporting but still notifies
        // the listener. Example: reportError(1, 211000, 211003) sends onMirrorSend with "211003"
        // and then onError(211000, 211003).
        if (action == 0) {
            SourceDataReport.getInstance().onPushSend(sessionId, 1, 0, String.valueOf(extra), null);
        } else if (action == 1) {
            SourceDataReport.getInstance().onMirrorSend(sessionId, getUri(), 1, 0, String.valueOf(extra), null);
        }
        if (playerListener != null) {
            playerListener.onError(errCode, extra);
        }

    }

    /**
     * 释放资源
     */
    public void release() {
        // The flag is set before the fields are cleared. session, playerListener, mirrorManager
        // and sessionId keep their values.
        released = true;
        playerInfo = null;
        connectParams = null;
        context = null;
        serviceInfo = null;
    }

}
