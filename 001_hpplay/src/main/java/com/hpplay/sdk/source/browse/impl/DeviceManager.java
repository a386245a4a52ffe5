package com.hpplay.sdk.source.browse.impl;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.sync.SyncManager;

/**
 * The cloud-synced device list behind BrowserManager. Not joined yet: it keeps the listener and
 * syncs nothing.
 */
public class DeviceManager {
    private static final DeviceManager sInstance = new DeviceManager();
    private SyncManager.DeviceListener listener;

    public static DeviceManager getInstance() {
        return sInstance;
    }

    public void setListener(SyncManager.DeviceListener listener) {
        this.listener = listener;
    }

    public void loadManager(Context context) {
    }

    public void syncDevices() {
    }

    public void setAuthSuccess() {
    }

    public void addDevices(LelinkServiceInfo... infos) {
    }

    public void deleteDevices(LelinkServiceInfo... infos) {
    }

    public void release() {
    }
}
