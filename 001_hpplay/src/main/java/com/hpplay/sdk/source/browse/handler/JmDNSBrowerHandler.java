/*
 * Browses the local network over mDNS for the service type in SERVICE_TYPE and turns resolved
 * services into BrowserInfo entries for a BrowseResultListener. startScan takes a Wi-Fi multicast
 * lock and creates one JmDNS browser per host address, each with its own JmdnsServiceListener. A
 * resolved service must pass a version and channel filter before serviceAdded is called. The state
 * field coordinates startScan, stopScan and close across threads: a stop that arrives while a scan
 * is starting sets the state to releasing, and the starting scan then closes what it built.
 * release goes through close, which frees the lock and returns the handler to idle.
 */
package com.hpplay.sdk.source.browse.handler;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.hpplay.sdk.source.browse.callback.BrowseResultListener;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class JmDNSBrowerHandler {
    public static final String TAG = "JmDNSBrowerHandler";
    private static final String SERVICE_TYPE = "_leboremote._tcp.local.";
    private Context context;
    private JmdnsServiceListener listener;
    private BrowseResultListener browseListener;
    /**
     * Created non-reference-counted, so a single release frees it however many times it was
     * acquired.
     */
    private WifiManager.MulticastLock multicastLock;
    // 在线状态，防止重复初始化
    private volatile int state = STATE_IDLE;
    /**
     * Idle means no scan is set up and running means startScan has finished. Releasing means a
     * stop was asked for while no scan was running, and a scan being built checks for it after
     * each browser it creates.
     */
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_RUNNING = 1;
    protected static final int STATE_RELEASING = 2;
    /**
     * Holds one JmDNS per host address; startScan proceeds only while this list is empty.
     */
    private ArrayList<JmDNS> browsers = new ArrayList<JmDNS>();
    /**
     * Passed to each service listener as filterNewLelinkV1, where together with the vv property it
     * decides whether vv stays in the extras. It is turned off when a lebo_debug file exists in
     * the sdcard_hpplay directory.
     */
    private boolean filterNewLelink = true;

    public JmDNSBrowerHandler(Context context) {
        this.context = context;
        Logger.debug("jmrelease", "JmDNSBrowerHandler");
        File file = new File(ContextPath.jointPath(
                Session.getInstance().contextPath.getPath("sdcard_hpplay"), "lebo_debug"));
        if (file.exists()) {
            filterNewLelink = false;
        }
    }


    public void setBrowseListener(BrowseResultListener listener) {
        this.browseListener = listener;
    }

    public synchronized void startScan() {
        // Runs only when no browsers exist and the handler is not running. Being synchronized,
        // overlapping calls cannot both create browsers. A stop that came while idle is over once
        // a new scan starts.
        if (0 == browsers.size() && state != STATE_RUNNING) {
            state = STATE_IDLE;
            Logger.debug("jmrelease", "jmdns start scan");
            try {
                // A failure to get the lock is only logged, and the scan still goes ahead without
                // it.
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (null != wifi) {
                    multicastLock = wifi.createMulticastLock(TAG);
                    multicastLock.setReferenceCounted(false);
                    multicastLock.acquire();
                }
            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
            }
            try {

                try {
                    // Hosts without an address string are skipped. Any failure falls back to one
                    // browser on the device address; browsers created before it stay in the list.
                    int count = HapplayUtils.getHostCount();
                    for (int i = 0; i < count; i++) {
                        String ip = HapplayUtils.getIpStr(i);
                        if (TextUtils.isEmpty(ip) || ip.equals("0.0.0.0")) continue;
                        InetAddress address = InetAddress.getByName(ip);
                        // Each browser is bound to one address and named after that address's host
                        // name.
                        JmDNS jmDNS = JmDNS.create(address, address.getHostName());
                        // stopScan is not synchronized, so it can set RELEASING while this loop
                        // runs; the browser just made is then closed and no more are created.
                        if (state == STATE_RELEASING) {
                            jmDNS.close();
                            break;
                        }
                        // Each browser gets a new listener that holds the browseListener current
                        // at that moment. The field keeps only the last listener, and a later
                        // stopScan clearing browseListener does not reach listeners already made.
                        listener = new JmdnsServiceListener(browseListener, filterNewLelink);
                        jmDNS.addServiceListener(SERVICE_TYPE, listener);
                        browsers.add(jmDNS);
                    }

                    // close also resets the state to idle, and the return skips the line that sets
                    // RUNNING.
                    if (state == STATE_RELEASING) {
                        close();
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    // The fallback skips the host-address list and the RELEASING check, and binds
                    // one browser to the device's own address.
                    InetAddress address = DeviceUtil.getDeviceIpAddress(context);
                    JmDNS jmDNS = JmDNS.create(address, address.getHostName());
                    listener = new JmdnsServiceListener(browseListener, filterNewLelink);
                    jmDNS.addServiceListener(SERVICE_TYPE, listener);
                    browsers.add(jmDNS);
                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            // Also reached when no browser could be created, so the list can be empty while the
            // state says running.
            state = STATE_RUNNING;
        } else {
            Logger.info(TAG, "jmdns is initialized");
        }
    }

    public void stopScan() {
        // While running, stopScan only drops the browse listener and the multicast lock. Browsers
        // stay open and the state stays running, so a later startScan just logs that jmdns is
        // initialized.
        if (state != STATE_IDLE && STATE_RELEASING != state) {
            if (null != browseListener) {
                browseListener = null;
            }
            releaseMulticastLock();
        } else {
            // a scan still starting up sees this state and closes itself
            state = STATE_RELEASING;
        }
    }

    public void release() {
        Logger.debug(TAG, " releaseAsync");
        close();
    }

    /**
     * Browsers are closed only while a listener is set; the multicast lock is released either way.
     * The state always ends idle. An IOException from one browser is logged and the loop moves on.
     */
    private void close() {
        releaseMulticastLock();
        if (null != listener) {

            // The listener held in the field is removed from each browser before that browser is
            // closed.
            for (JmDNS browser : browsers) {
                browser.removeServiceListener(SERVICE_TYPE, listener);
                try {
                    browser.close();
                } catch (IOException e) {
                    Logger.error(TAG, e);
                }
            }
            browsers.clear();
            listener = null;
        }
        Logger.debug(TAG, "  mdnsClose");
        state = STATE_IDLE;
    }

    private void releaseMulticastLock() {
        if (null != multicastLock && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    private static class JmdnsServiceListener implements ServiceListener {
        private BrowseResultListener browseListener;
        private boolean filterNewLelinkV1;

        private JmdnsServiceListener(BrowseResultListener browseListener, boolean filterNewLelinkV1) {
            this.browseListener = browseListener;
            this.filterNewLelinkV1 = filterNewLelinkV1;
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            Logger.info(TAG, "Service added: " + event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            Logger.info(TAG, "Service removed: " + event.getInfo());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            Logger.debug(TAG, "service Resolved: " + event.getInfo());
            if (null != browseListener) {
                ServiceInfo serviceInfo = event.getInfo();

                // A service that resolves without any TXT properties is dropped before any
                // parsing.
                Enumeration<String> propertyNames = serviceInfo.getPropertyNames();
                if (null == propertyNames || !propertyNames.hasMoreElements()) {
                    Logger.warn(TAG, "propertyNames is null or empty");
                    return;
                }

                String version = serviceInfo.getPropertyString("version");
                String channel = serviceInfo.getPropertyString("channel");

                Logger.info(TAG, "serviceResolved Property version:" + version + " channel:" + channel);
                // A missing or non-numeric version leaves -1, which fails the version test, so
                // such a service can pass only through the channel check.
                float rVersion = -1;
                try {
                    rVersion = Float.parseFloat(version);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
                String rChannel = "";
                if (!TextUtils.isEmpty(channel)) {
                    // The fourth dash-separated field is used: for a channel a-b-c-60001 it is
                    // 60001. A channel with fewer than four fields leaves it empty.
                    String[] fields = channel.split("-");
                    if (fields.length >= 4) {
                        rChannel = fields[3];
                    }
                }
                Logger.info(TAG, "serviceResolved Property parse name:" + serviceInfo.getName() + "version:" + rVersion + " channel:" + rChannel + " isFilter501Version:" + Session.getInstance().isFilter501Version);
                if (Session.getInstance().isFilter501Version) {
                    if ((rVersion > 2.9 && !rChannel.contains("5.0.1.")) || rChannel.equalsIgnoreCase("60001")) {
                        browseListener.serviceAdded(resolveServiceInfo(serviceInfo));
                    }
                } else {
                    if (rVersion > 2.9 || rChannel.equalsIgnoreCase("60001")) {
                        browseListener.serviceAdded(resolveServiceInfo(serviceInfo));
                    }
                }
            }
        }

        private BrowserInfo resolveServiceInfo(ServiceInfo serviceInfo) {
            // An empty vv or vv 0 leaves this false, vv 1 leaves it false while filterNewLelinkV1
            // is on, and any other vv sets it true. When it is false, vv is left out of the
            // extras, so vv 2 is always kept and vv 1 only when the lebo_debug file exists.
            boolean filterNewLelinkV2 = false;
            String vv = serviceInfo.getPropertyString("vv");
            Logger.debug(TAG, "resolveServiceInfo vv:" + vv + " isFilterNewLelinkV1:" + filterNewLelinkV1);
            if (!TextUtils.isEmpty(vv) && !vv.equalsIgnoreCase("0")) {
                if (filterNewLelinkV1 && vv.equalsIgnoreCase("1")) {
                    filterNewLelinkV2 = false;
                } else {
                    filterNewLelinkV2 = true;
                }
            }
            BrowserInfo browseInfo = new BrowserInfo(Constant.LINK_TYPE_LELINK, Constant.CREATE_TYPE_BROADCAST);
            browseInfo.setName(serviceInfo.getName());
            // Takes the first host address the service reports.
            browseInfo.setIp(serviceInfo.getHostAddresses()[0]);
            browseInfo.setOnline(true);
            String uid = serviceInfo.getPropertyString("u");
            if (!TextUtils.isEmpty(uid)) {
                browseInfo.setUid(uid);
            }

            Enumeration<String> propertyNames = serviceInfo.getPropertyNames();
            String lelinkPort = serviceInfo.getPropertyString("lelinkport");
            Logger.info(TAG, "resolveServiceInfo name:" + serviceInfo.getName() + " lelink port:" + lelinkPort);
            // The port is set only when lelinkport parses as an integer; otherwise the BrowserInfo
            // keeps whatever port it had.
            if (!TextUtils.isEmpty(lelinkPort)) {
                try {
                    browseInfo.setPort(Integer.parseInt(lelinkPort));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            Map<String, String> extras = new HashMap<String, String>();
            // Every TXT property, including u and lelinkport already read above, is copied into
            // extras under its own key.
            while (propertyNames.hasMoreElements()) {
                String key = propertyNames.nextElement();
                if ((!filterNewLelinkV2 && key.equalsIgnoreCase("vv"))) {
                    Logger.debug(TAG, "filter new lelink field vv");
                    continue;
                }
                extras.put(key, serviceInfo.getPropertyString(key));
            }
            browseInfo.setExtras(extras);
            return browseInfo;
        }
    }


}
