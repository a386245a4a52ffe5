/*
 * Sender-side player API: it connects and disconnects receivers, takes a LelinkPlayerInfo push and
 * drives playback, volume, danmaku, ads and pass-through info. It reports through the connect,
 * player, relevant-info and interactive-ad listeners.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

/**
 * Connects to receivers and pushes media to them.
 */
public interface ILelinkPlayer {
    void connect(LelinkServiceInfo info);

    boolean disConnect(LelinkServiceInfo info);

    List<LelinkServiceInfo> getConnectLelinkServiceInfos();

    void setConnectListener(IConnectListener listener);

    void setPlayerListener(ILelinkPlayerListener listener);

    void setDataSource(LelinkPlayerInfo info);

    void start();

    void pause();

    void resume();

    void seekTo(int seconds);

    void addVolume();

    void subVolume();

    void setVolume(int volume);

    void stop();

    /**
     * Each canPlay check takes one receiver and answers for one media kind: local or online photo,
     * video or audio, or screen mirroring.
     */
    boolean canPlayLocalPhoto(LelinkServiceInfo info);

    boolean canPlayLocalVideo(LelinkServiceInfo info);

    boolean canPlayLocalAudio(LelinkServiceInfo info);

    boolean canPlayOnliePhoto(LelinkServiceInfo info);

    boolean canPlayOnlieVideo(LelinkServiceInfo info);

    boolean canPlayOnlieAudio(LelinkServiceInfo info);

    boolean canPlayScreen(LelinkServiceInfo info);

    void sendDanmaku(Object danmaku);

    void sendDanmakuProperty(DanmakuPropertyBean property);

    boolean isSupportDanmuku();

    void setInteractiveAdListener(InteractiveAdListener listener);

    void onAdShow(AdInfo adInfo, int type);

    void onAdClosed(AdInfo adInfo, int policy, int reason);

    void release();

    void sendRelevantInfo(int type, Object... args);

    void setRelevantInfoListener(IRelevantInfoListener listener);

    /**
     * Keys are integer option codes, for example 1048615 for the cast log callback described by
     * ILogCallback.
     */
    void setOption(int key, Object... values);
}
