package com.hpplay.sdk.source.browse.impl;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.sync.SyncManager;
import com.hpplay.sdk.source.devicemgr.impl.LelinkDeviceManagerImpl;

/**
 * The cloud-synced device list behind BrowserManager: loadManager loads a LelinkDeviceManagerImpl
 * (which sends the adds stored while the cloud failed), syncDevices fetches the list once the
 * licence check has passed, release drops the manager until the next load.
 */
public class DeviceManager {
    private static final DeviceManager sInstance = new DeviceManager();
    private SyncManager.DeviceListener listener;
    private com.hpplay.sdk.source.browse.manager.DeviceManager manager;
    private boolean authSuccess;

    public static DeviceManager getInstance() {
        return sInstance;
    }

    public synchronized void setListener(SyncManager.DeviceListener listener) {
        if (this.listener != listener && manager != null) {
            manager.setListener(listener);
        }
        this.listener = listener;
    }

    public synchronized void loadManager(Context context) {
        if (manager == null) {
            manager = new LelinkDeviceManagerImpl(context);
            manager.setListener(listener);
        }
    }

    public synchronized void syncDevices() {
        if (manager != null && authSuccess) {
            manager.refresh();
        }
    }

    /**
     * The check passed (or a passed one's tid and token are kept): the list can be fetched.
     */
    public void setAuthSuccess() {
        authSuccess = true;
        syncDevices();
    }

    public synchronized void addDevices(LelinkServiceInfo... infos) {
        if (manager != null) {
            manager.addDevices(infos);
        }
    }

    public synchronized void deleteDevices(LelinkServiceInfo... infos) {
        if (manager != null) {
            manager.deleteDevices(infos);
        }
    }

    public synchronized void release() {
        if (manager != null) {
            manager.stop();
            manager = null;
        }
    }
}
