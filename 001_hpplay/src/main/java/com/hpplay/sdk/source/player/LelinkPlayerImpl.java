/*
 * Implements ILelinkPlayer by choosing one concrete player at construction and forwarding each
 * call to it unchanged: LelinkMirrorPlayer when DeviceConfig.isMirrorMode() is true, otherwise
 * LelinkCastPlayer. The choice holds for the object's lifetime because player is assigned only in
 * the constructor, so a later change of the mirror-mode setting affects only new instances. Each
 * method checks player for null and otherwise returns a neutral result: false for capability and
 * danmaku queries, null for the connected-service list, and nothing for void calls. No state is
 * kept here beyond the delegate, so listeners, data source and options all live in the chosen
 * player.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.mirror.LelinkMirrorPlayer;
import com.hpplay.sdk.source.util.DeviceConfig;

import java.util.List;

public class LelinkPlayerImpl implements ILelinkPlayer {

    private static final String TAG = "LelinkPlayerImpl";
    /**
     * Assigned once in the constructor; it is not final, but no other method writes it.
     */
    private ILelinkPlayer player;

    /**
     * The same context goes to whichever player is chosen, and the mode is read once, here.
     */
    public LelinkPlayerImpl(Context context) {
        if (DeviceConfig.isMirrorMode()) {
            player = new LelinkMirrorPlayer(context);
        } else {
            player = new LelinkCastPlayer(context);
        }
    }

    @Override
    public void connect(LelinkServiceInfo info) {
        if (player != null) {
            player.connect(info);
        }
    }

    @Override
    public boolean disConnect(LelinkServiceInfo info) {
        if (player != null) {
            return player.disConnect(info);
        }
        return false;
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        if (player != null) {
            return player.getConnectLelinkServiceInfos();
        }
        // The fallback is null, not an empty list, so callers must handle null.
        return null;
    }

    @Override
    public void setConnectListener(IConnectListener listener) {
        if (player != null) {
            player.setConnectListener(listener);
        }
    }


    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        if (player != null) {
            player.setPlayerListener(listener);
        }
    }

    @Override
    public void setDataSource(LelinkPlayerInfo info) {
        if (player != null) {
            player.setDataSource(info);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void seekTo(int seconds) {
        if (player != null) {
            player.seekTo(seconds);
        }
    }

    @Override
    public void addVolume() {
        if (player != null) {
            player.addVolume();
        }
    }

    @Override
    public void subVolume() {
        if (player != null) {
            player.subVolume();
        }
    }

    @Override
    public void setVolume(int volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }


    /**
     * The capability queries are answered entirely by the delegate, so the two modes may give
     * different answers for the same service.
     */
    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayLocalPhoto(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayLocalVideo(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayLocalAudio(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayOnliePhoto(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayOnlieVideo(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayOnlieAudio(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public boolean canPlayScreen(LelinkServiceInfo lelinkServiceInfo) {
        if (player != null) {
            return player.canPlayScreen(lelinkServiceInfo);
        }
        return false;
    }

    @Override
    public void sendDanmaku(Object obj) {
        if (player != null) {
            player.sendDanmaku(obj);
        }
    }

    @Override
    public void sendDanmakuProperty(DanmakuPropertyBean danmakuPropertyBean) {
        if (player != null) {
            player.sendDanmakuProperty(danmakuPropertyBean);
        }
    }

    /**
     * Returns false when there is no delegate, matching the other boolean fallbacks.
     */
    @Override
    public boolean isSupportDanmuku() {
        if (player != null) {
            return player.isSupportDanmuku();
        }
        return false;
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener listener) {
        if (player != null) {
            player.setInteractiveAdListener(listener);
        }
    }

    /**
     * Ad callbacks are passed on with their error codes unchanged.
     */
    @Override
    public void onAdShow(AdInfo ai, int errCode) {
        if (player != null) {
            player.onAdShow(ai, errCode);
        }
    }

    @Override
    public void onAdClosed(AdInfo ai, int errCode, int error) {
        if (player != null) {
            player.onAdClosed(ai, errCode, error);
        }
    }

    /**
     * player is not cleared, so calls made after release still reach the released delegate, and
     * its own handling decides what happens.
     */
    @Override
    public void release() {
        if (player != null) {
            player.release();
        }

    }

    @Override
    public void sendRelevantInfo(int what, Object... obj) {
        if (player != null) {
            // The varargs array is passed on as the same array, so the delegate sees the original
            // elements rather than a single nested array.
            player.sendRelevantInfo(what, obj);
        }
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        if (player != null) {
            player.setRelevantInfoListener(listener);
        }
    }

    @Override
    public void setOption(int key, Object... values) {
        if (player != null) {
            // As with sendRelevantInfo, values is forwarded as the same array, and key is not
            // checked here.
            player.setOption(key, values);
        }
    }


}
