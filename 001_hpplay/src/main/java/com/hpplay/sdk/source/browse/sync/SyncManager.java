package com.hpplay.sdk.source.browse.sync;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

/**
 * Whatever syncs the device list; its listener is the one type BrowserManager and the device
 * managers share.
 */
public interface SyncManager {

    /**
     * Answers of the device list sync.
     */
    public interface DeviceListener {

        void onSync(int type, List<LelinkServiceInfo> infos);

        void onAddDevice(LelinkServiceInfo... infos);

        void onLocalAddToCloud(List<LelinkServiceInfo> infos);
    }
}
