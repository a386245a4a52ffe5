package com.hpplay.sdk.source.browse.manager;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.sync.SyncManager;

/**
 * A device list kept somewhere (the cloud): its answers go to the SyncManager.DeviceListener.
 */
public interface DeviceManager extends SyncManager {

    void setListener(DeviceListener listener);

    void refresh();

    void addDevices(LelinkServiceInfo... infos);

    void deleteDevices(LelinkServiceInfo... infos);

    void stop();
}
