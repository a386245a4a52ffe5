/*
 * Combines a cloud device list and a locally stored list behind one device manager. refresh,
 * addDevices and deleteDevices go to RemoteDeviceRepository, while setListener starts a local
 * read. Remote results come back through RemoteRepositoryListener. It forwards successes to the
 * caller's listener and, on failure, turns to LocalDeviceRepository: a read when a sync fails, a
 * save when an add fails. Local results come back through LocalRepositoryListener, and after a
 * successful remote sync the local store is asked to remove all stored entries through
 * flushPending.
 */
package com.hpplay.sdk.source.devicemgr.impl;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.manager.DeviceManager;
import com.hpplay.sdk.source.devicemgr.repository.DeviceRepositoryListener;
import com.hpplay.sdk.source.devicemgr.repository.LocalDeviceRepository;
import com.hpplay.sdk.source.devicemgr.repository.RemoteDeviceRepository;
import com.hpplay.sdk.source.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkDeviceManagerImpl implements DeviceManager {
    private static final String LOG_TAG = "LelinkDeviceManagerImpl";

    private Context context;
    /**
     * Caller's listener. Until setListener runs it is null, and each reporting callback logs and
     * drops its event, so results that arrive earlier are lost.
     */
    private DeviceListener listener;
    private List<LelinkServiceInfo> devices;
    private RemoteDeviceRepository remoteRepository;
    private LocalDeviceRepository localRepository;

    /**
     * Both repository listeners are set here; setListener starts the local read (syncToCloud), so
     * any callback from that read already has a listener to report to.
     */
    public LelinkDeviceManagerImpl(Context context) {
        this.context = context;
        this.devices = new CopyOnWriteArrayList<>();
        remoteRepository = new RemoteDeviceRepository(this.context);
        remoteRepository.setListener(new RemoteRepositoryListener(this));
        localRepository = new LocalDeviceRepository(this.context);
        localRepository.setListener(new LocalRepositoryListener(this));
    }


    @Override
    public void setListener(DeviceListener listener) {
        this.listener = listener;
        localRepository.syncToCloud();
    }

    @Override
    public void refresh() {
        remoteRepository.sync();
    }

    @Override
    public void addDevices(LelinkServiceInfo... infos) {
        remoteRepository.addDevices(infos);
    }

    @Override
    public void deleteDevices(LelinkServiceInfo... infos) {
        remoteRepository.deleteDevices(infos);
    }

    @Override
    public void stop() {
        localRepository.release();
    }

    /**
     * Holds the manager through a WeakReference, so the remote repository's listener slot does not
     * keep the manager reachable; once the manager is collected, callbacks log and return.
     */
    private static class RemoteRepositoryListener implements DeviceRepositoryListener {
        private WeakReference<LelinkDeviceManagerImpl> managerRef;

        RemoteRepositoryListener(LelinkDeviceManagerImpl manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void onSync(int result, List<LelinkServiceInfo> infos) {
            if (null == managerRef) {
                Logger.e(LOG_TAG,"RemoteRepositoryListener Reference is null");
                return;
            }
            LelinkDeviceManagerImpl lelinkDeviceManager = managerRef.get();
            if (null == lelinkDeviceManager) {
                Logger.e(LOG_TAG,"RemoteRepositoryListener lelinkDeviceManager is null");
                return;
            }
            if (null == lelinkDeviceManager.listener) {
                Logger.e(LOG_TAG,"RemoteRepositoryListener listener is null");
                return;
            }
            // A first argument of 0 marks the list as coming from the cloud, and the local path
            // passes 1, so it is a source marker and not a RESULT_ constant. Once the cloud list
            // is delivered, flushPending asks the local store to remove its entries.
            if (result == RESULT_SUCCESS) {
                Logger.i(LOG_TAG,"RemoteRepositoryListener onSync success callback caller:" + infos);
                lelinkDeviceManager.listener.onSync(0, infos);
                lelinkDeviceManager.localRepository.flushPending();
            } else {
                Logger.e(LOG_TAG,"RemoteRepositoryListener onSync failure,read local repository");
                lelinkDeviceManager.localRepository.sync();
            }

        }

        @Override
        public void onAdd(int result, LelinkServiceInfo... infos) {
            if (null == managerRef) {
                Logger.e(LOG_TAG,"RemoteRepositoryListener Reference is null");
                return;
            }
            LelinkDeviceManagerImpl lelinkDeviceManager = managerRef.get();
            if (null == lelinkDeviceManager) {
                Logger.e(LOG_TAG,"RemoteRepositoryListener lelinkDeviceManager is null");
                return;
            }
            if (null == lelinkDeviceManager.listener) {
                Logger.e(LOG_TAG,"RemoteRepositoryListener listener is null");
                return;
            }
            if (result == RESULT_SUCCESS) {
                Logger.i(LOG_TAG,"RemoteRepositoryListener onAdd success callback caller：" +infos);
                lelinkDeviceManager.listener.onAddDevice(infos);
            } else {
                Logger.e(LOG_TAG,"RemoteRepositoryListener onAdd failure,add local repository");
                lelinkDeviceManager.localRepository.addDevices(infos);
            }
        }

        @Override
        public void onDelete(int result, LelinkServiceInfo... infos) {

        }

        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> infos) {

        }
    }

    /**
     * Passed by LocalDeviceRepository.setListener to the local handler, which makes these calls;
     * it holds the manager weakly, as RemoteRepositoryListener does.
     */
    private static class LocalRepositoryListener implements DeviceRepositoryListener {
        private WeakReference<LelinkDeviceManagerImpl> managerRef;

        LocalRepositoryListener(LelinkDeviceManagerImpl manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void onSync(int result, List<LelinkServiceInfo> infos) {
            if (null == managerRef) {
                Logger.e(LOG_TAG,"LocalRepositoryListener Reference is null");
                return;
            }
            LelinkDeviceManagerImpl lelinkDeviceManager = managerRef.get();
            if (null == lelinkDeviceManager) {
                Logger.e(LOG_TAG,"LocalRepositoryListener lelinkDeviceManager is null");
                return;
            }
            if (null == lelinkDeviceManager.listener) {
                Logger.e(LOG_TAG,"LocalRepositoryListener listener is null");
                return;
            }
            if (result == RESULT_SUCCESS) {
                Logger.e(LOG_TAG,"LocalRepositoryListener onSync success callback caller:" + infos);
                // Source marker 1 tells the caller this list was read from the local store.
                lelinkDeviceManager.listener.onSync(1, infos);
            } else {
                // A failed local read requests the same plain read again.
                Logger.e(LOG_TAG,"LocalRepositoryListener onSync failure,read local repository");
                lelinkDeviceManager.localRepository.sync();
            }
        }

        @Override
        public void onAdd(int result, LelinkServiceInfo... infos) {
            if (null == managerRef) {
                Logger.e(LOG_TAG,"LocalRepositoryListener Reference is null");
                return;
            }
            LelinkDeviceManagerImpl lelinkDeviceManager = managerRef.get();
            if (null == lelinkDeviceManager) {
                Logger.e(LOG_TAG,"LocalRepositoryListener lelinkDeviceManager is null");
                return;
            }
            if (null == lelinkDeviceManager.listener) {
                Logger.e(LOG_TAG,"LocalRepositoryListener listener is null");
                return;
            }
            if (result == RESULT_SUCCESS) {
                Logger.i(LOG_TAG,"LocalRepositoryListener onAdd success callback caller:" + infos);
                lelinkDeviceManager.listener.onAddDevice(infos);
            } else {
                // There is no further fallback: the devices are dropped and the caller's listener
                // is not told.
                Logger.e(LOG_TAG,"LocalRepositoryListener addDevice failure,abandon");
            }
        }

        @Override
        public void onDelete(int result, LelinkServiceInfo... infos) {

        }

        @Override
        public void onLocalAddToCloud(List<LelinkServiceInfo> infos) {
            if (null == managerRef) {
                Logger.e(LOG_TAG,"LocalRepositoryListener onLocalAddToCloud Reference is null");
                return;
            }
            LelinkDeviceManagerImpl lelinkDeviceManager = managerRef.get();
            if (null == lelinkDeviceManager) {
                Logger.e(LOG_TAG,"LocalRepositoryListener onLocalAddToCloud lelinkDeviceManager is null");
                return;
            }
            if (null == lelinkDeviceManager.listener) {
                Logger.e(LOG_TAG,"LocalRepositoryListener onLocalAddToCloud listener is null");
                return;
            }
            Logger.i(LOG_TAG,"LocalRepositoryListener onLocalAddToCloud onAdd success callback caller:" + infos);
            lelinkDeviceManager.listener.onLocalAddToCloud(infos);
        }
    }

}
