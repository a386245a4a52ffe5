/*
 * Drives a UPnP control point on its own thread. Until the control point has started, each round
 * stops and restarts it; after that, each round sends a search. Between rounds the thread waits on
 * its own monitor: 15 s for the first four rounds and 360 s from the fifth round on, as counted by
 * retryCount. setRetryCount can move that counter back, and wakeUp or release can cut a wait
 * short. Device arrivals and removals come from the control point through CyberDeviceListener and
 * are forwarded to the listener.
 */
package com.hpplay.sdk.source.browse.handler;

import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.device.DeviceChangeListener;
import com.hpplay.sdk.source.util.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class DlnaSearchThread extends Thread {
    private static final String TAG = "DLNASearchThread";
    private ControlPoint controlPoint;
    private DLNABrowserHandler.DeviceListener listener;
    private boolean running = true;
    /**
     * Set only once controlPoint.start returns true; until then every round retries the stop and
     * start.
     */
    private boolean started;
    private int retryCount;
    private CyberDeviceListener deviceChangeListener;
    private static final long SEARCH_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(15);
    private static final long LONG_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(360);

    public DlnaSearchThread(ControlPoint controlPoint) {
        super(TAG);
        this.controlPoint = controlPoint;
        deviceChangeListener = new CyberDeviceListener(this);
        this.controlPoint.addDeviceChangeListener(deviceChangeListener);
    }

    public void setListener(DLNABrowserHandler.DeviceListener listener) {
        this.listener = listener;
    }

    public synchronized void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        while (running && null != controlPoint) {
            searchOnce();
        }

        super.run();
    }

    private void searchOnce() {
        try {
            if (started) {
                controlPoint.search();
                Logger.info(TAG, "ControlPoint search...");
            } else {
                controlPoint.stop();
                boolean ret = controlPoint.start();
                Logger.info(TAG, "ControlPoint start:" + ret);
                if (ret) {
                    started = true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        // wait releases the monitor, so release, setRetryCount and wakeUp, which all lock this
        // thread object, can run during it. An exception here is only logged, and the loop goes
        // on.
        synchronized (this) {
            try {
                retryCount++;
                if (retryCount >= 5) {
                    this.wait(LONG_INTERVAL_MILLIS);
                } else {
                    this.wait(SEARCH_INTERVAL_MILLIS);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    public void wakeUp() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Stops the control point and detaches the listener only on the first call, since the listener
     * field is null afterwards. The loop exits once the current round's wait returns.
     */
    public synchronized void release() {
        if (null != deviceChangeListener) {
            controlPoint.stop();
            controlPoint.removeDeviceChangeListener(deviceChangeListener);
            deviceChangeListener = null;
        }
        running = false;
        wakeUp();
    }

    private static class CyberDeviceListener implements DeviceChangeListener {
        private static final String TAG = "CyberDeviceChangeListener";
        /**
         * Weak reference, so the listener registered with the control point does not by itself
         * keep this thread object reachable.
         */
        private WeakReference<DlnaSearchThread> outerRef;

        public CyberDeviceListener(DlnaSearchThread outer) {
            this.outerRef = new WeakReference<DlnaSearchThread>(outer);
        }

        @Override
        public void deviceAdded(Device dev) {
            Logger.debug(TAG, "deviceAdded -->" + dev);
            DlnaSearchThread outer = outerRef.get();
            if (null != outer && null != outer.listener) {
                outer.listener.deviceAdded(dev);
            }
        }

        @Override
        public void deviceRemoved(Device dev) {
            Logger.debug(TAG, "deviceRemoved -->" + dev);
            DlnaSearchThread outer = outerRef.get();
            if (null != outer && null != outer.listener) {
                outer.listener.deviceRemoved(dev);
            }
        }
    }
}
