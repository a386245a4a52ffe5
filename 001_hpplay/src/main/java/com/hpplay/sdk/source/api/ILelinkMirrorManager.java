/*
 * Controls screen mirroring: set a listener and quality levels, start with the projection data
 * Intent, the target receiver and the mirror settings, then stop and release.
 */
package com.hpplay.sdk.source.api;

import android.content.Intent;

import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * Mirrors the phone's screen to one receiver.
 */
public interface ILelinkMirrorManager {
    void setPlayerListener(ILelinkPlayerListener listener);

    void setResolutionLevel(int level);

    void setBitrateLevel(int level);

    void startMirror(Intent projectionData, BrowserInfo receiver, MirrorInfoBean info);

    void stopMirror();

    void release();
}
