package com.hpplay.sdk.source.browse.sync;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public class SyncManager {

    /**
     * Answers of the device list sync.
     */
    public interface DeviceListener {

        void onSync(int type, List<LelinkServiceInfo> infos);

        void onAddDevice(LelinkServiceInfo... infos);

        void onLocalAddToCloud(List<LelinkServiceInfo> infos);
    }
}
