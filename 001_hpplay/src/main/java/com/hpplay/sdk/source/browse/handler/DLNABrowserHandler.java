/*
 * startScan builds a ControlPoint and runs it inside a DlnaSearchThread with the private
 * deviceListener, which turns each device found or lost into a BrowserInfo for browseListener.
 * startScan and stopScan are synchronized, so at most one search thread is held at a time.
 * stopScan releases it, and a later startScan builds a fresh one. A device reported while
 * browseListener is null is dropped, so set the listener before scanning.
 */
package com.hpplay.sdk.source.browse.handler;

import android.net.Uri;

import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.sdk.source.browse.callback.BrowseResultListener;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * DLNA browse: DlnaSearchThread searches over a ControlPoint, each media renderer found becomes a
 * BrowserInfo of type 3 for the browse listener, and a renderer that leaves is reported removed.
 */
public class DLNABrowserHandler {
    private static final String TAG = "DLNABrowserHandler";
    private BrowseResultListener browseListener;
    private DlnaSearchThread searchThread;

    /**
     * Told by DlnaSearchThread of each device the control point finds or loses.
     */
    public interface DeviceListener {
        void deviceAdded(Device device);

        void deviceRemoved(Device device);
    }

    public void setBrowseListener(BrowseResultListener listener) {
        this.browseListener = listener;
    }

    /**
     * Starts the search thread once; while it runs, another call only ends its current wait.
     */
    public synchronized void startScan() {
        if (null != searchThread) {
            searchThread.wakeUp();
            return;
        }
        searchThread = new DlnaSearchThread(new ControlPoint(HapplayUtils.getIpStr(0)));
        searchThread.setListener(deviceListener);
        searchThread.start();
    }

    public synchronized void stopScan() {
        if (null != searchThread) {
            searchThread.release();
            searchThread = null;
        }
    }

    /**
     * Additions are filtered to device types containing "MediaRenderer", but removals are not. The
     * listener can therefore be told of removals for devices it never saw added.
     */
    private final DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void deviceAdded(Device device) {
            Logger.debug(TAG, "deviceAdded " + device);
            if (null != browseListener && device.getDeviceType().contains("MediaRenderer")) {
                browseListener.serviceAdded(toBrowserInfo(device));
            }
        }

        @Override
        public void deviceRemoved(Device device) {
            Logger.debug(TAG, "deviceRemoved " + device);
            if (null != browseListener) {
                browseListener.serviceRemoved(toBrowserInfo(device));
            }
        }
    };

    private static BrowserInfo toBrowserInfo(Device device) {
        String location = device.getSSDPPacket().getLocation();
        BrowserInfo info = new BrowserInfo(Constant.LINK_TYPE_DLNA, Constant.CREATE_TYPE_BROADCAST);
        info.setName(device.getFriendlyName());
        info.setIp(Uri.parse(location).getHost());
        info.setOnline(true);
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("dlna_location", location);
        extras.put("ssdp_packet_data", device.getSSDPPacket().toString());
        extras.put("manufacturer", device.getManufacture());
        extras.put("model", device.getModelName());
        info.setExtras(extras);
        return info;
    }
}
