/*
 * Wraps a LocalDeviceHandler that is built on its own HandlerThread, started in the constructor.
 * Reads, saves and removals are passed to the handler, which also receives the listener and
 * reports results to it. sync and syncToCloud differ only in the flag they pass to the read
 * request. release releases the handler and clears the reference; after that the null-checked
 * calls return without acting.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import android.content.Context;
import android.os.HandlerThread;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.devicemgr.local.LocalDeviceHandler;
import com.hpplay.sdk.source.util.Logger;

import java.util.List;

public class LocalDeviceRepository implements DeviceRepository {
    private static final String LOG_TAG = "LocalDeviceRepository";
    private Context context;
    private LocalDeviceHandler handler;
    private DeviceRepositoryListener listener;

    public LocalDeviceRepository(Context context) {
        this.context = context;
        initHandler();
    }

    private void initHandler() {
        // Each repository instance starts its own thread here, and the handler is built on that
        // thread's looper.
        HandlerThread handlerThread = new HandlerThread("LocalDeviceHandler");
        handlerThread.start();
        handler = new LocalDeviceHandler(handlerThread.getLooper());
    }

    @Override
    public List<LelinkServiceInfo> getDevices() {
        if (null != handler) {
            return handler.getServiceInfos();
        }
        return null;
    }

    @Override
    public void setListener(DeviceRepositoryListener listener) {
        handler.setListener(listener);
    }

    @Override
    public void sync() {
        Logger.e(LOG_TAG, "syncDevices LocalDeviceHandler:" + handler);
        if (null == handler) return;
        handler.requestReadServiceInfos(false);
    }

    public void syncToCloud() {
        Logger.e(LOG_TAG, "syncDevicesToCloud");
        if (null == handler) return;
        handler.requestReadServiceInfos(true);
    }

    @Override
    public void addDevices(LelinkServiceInfo... infos) {
        for (LelinkServiceInfo info : infos) {
            handler.saveServiceInfo(info);
        }
    }

    @Override
    public void deleteDevices(LelinkServiceInfo... infos) {

    }

    @Override
    public void flushPending() {
        if (null == handler) return;
        handler.removeAllServiceInfos();
    }

    @Override
    public void release() {
        if (null != handler) {
            handler.release();
            handler = null;
        }
    }
}
