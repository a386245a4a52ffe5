/*
 * Common contract of the local and cloud device stores: a device list, one listener, and sync,
 * add, delete, flushPending and release calls whose outcomes are reported through
 * DeviceRepositoryListener rather than returned.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface DeviceRepository {

    List<LelinkServiceInfo> getDevices();

    void setListener(DeviceRepositoryListener listener);

    void sync();

    void addDevices(LelinkServiceInfo... infos);

    void deleteDevices(LelinkServiceInfo... infos);

    void flushPending();

    void release();

    interface DeviceListener {
        void onSync(List<LelinkServiceInfo> serviceInfos);

        void onAddDevice(LelinkServiceInfo info);

        void onDeleteDevice(LelinkServiceInfo... infos);
    }

}
