/*
 * Runs a background loop that keeps a list of discovered receivers and keeps checking whether they
 * can be reached. addInfo feeds the list. Each round of run probes every entry through checkAlive,
 * hands each entry to the listener's serviceAlive and then sleeps before the next round. TCP
 * entries are probed one at a time and get their alive and online flags from the result. HTTP
 * entries go together in one POST to the cloud status endpoint. release interrupts the sleep, ends
 * the loop and drops both the list and the listener, so addInfo adds nothing afterwards.
 */
package com.hpplay.sdk.source.browse.handler;

import com.hpplay.sdk.source.browse.callback.BrowseResultListener;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class AliveCheckTask extends Thread {
    private static final String TAG = "AliveTask";
    /**
     * Copy-on-write, so the loop can iterate it while addInfo appends from another thread; release
     * sets it to null.
     */
    private List<BrowserInfo> browseInfos;
    /**
     * Written by release on the caller's thread and read by the loop on this thread, hence
     * volatile.
     */
    private volatile boolean running = true;
    /**
     * Seconds to sleep after the current round; it starts at maxDelay and run adjusts it after
     * every round.
     */
    private int currentDelay;
    private int minDelay;
    private int maxDelay;
    private long sleepMillis;
    private BrowseResultListener listener;

    public AliveCheckTask(String name, int minDelay, int maxDelay) {
        setName(name);
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.currentDelay = maxDelay;
        this.browseInfos = new CopyOnWriteArrayList<BrowserInfo>();
        this.sleepMillis = TimeUnit.SECONDS.toMillis(maxDelay);
    }

    public void setListener(BrowseResultListener listener) {
        this.listener = listener;
    }

    /**
     * Returns without adding when HapplayUtils.isContainsNewInfo matches info against any entry
     * already held, and adds nothing once release has cleared running or the list.
     */
    public void addInfo(BrowserInfo info) {
        if (null != browseInfos) {
            if (!browseInfos.isEmpty()) {
                for (BrowserInfo bInfo : browseInfos) {
                    if (HapplayUtils.isContainsNewInfo(bInfo, info)) {
                        return;
                    }
                }
            }

            if (running) {
                browseInfos.add(info);
            }
        }
    }

    @Override
    public void run() {
        super.run();
        running = true;
        try {
            while (running) {
                checkAlive(browseInfos);

                // The listener hears about every entry whether or not its probe succeeded; each
                // BrowserInfo carries its own alive flag.
                if (running && null != browseInfos) {
                    for (BrowserInfo info : browseInfos) {
                        if (null != listener) {
                            listener.serviceAlive(info);
                        }
                    }
                }

                // With minDelay 10 and maxDelay 30 the waits are 30 s, then 31 s every round
                // after, because any delay above minDelay is reset to maxDelay and then
                // incremented. If maxDelay is not above minDelay, the delay grows by one second
                // per round until it passes minDelay and then stays at maxDelay plus one.
                sleepMillis = TimeUnit.SECONDS.toMillis(currentDelay);
                if (currentDelay > minDelay) {
                    currentDelay = maxDelay;
                }
                currentDelay++;
                try {

                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                    break;
                }

            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Static, so it works on any collection; null or empty input does nothing.
     */
    public static void checkAlive(Collection<BrowserInfo> browseInfos) {

        if (null != browseInfos && !browseInfos.isEmpty()) {
            List<BrowserInfo> tcpCheck = filterByConnectType(Constant.CONNECT_TYPE_TCP, browseInfos);
            if (null != tcpCheck && !tcpCheck.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append("doCheck tcpCheck:").append("\r\n");
                for (BrowserInfo info : tcpCheck) {
                    // Probes run in sequence with a 200 ms pause after each, so a round takes at
                    // least 200 ms per TCP entry. An interrupt stops the TCP pass early, but the
                    // HTTP pass below still runs.
                    boolean state = KeepAliveUtitls.tcpCheckTvState(info.getName(), info.getIp(), info.getPort());
                    builder.append("name:").append(info.getName()).append(" alive state:").append(state).append("\r\n");
                    info.setAlive(state);
                    info.setOnline(state);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                        // Kept for run()'s own sleep, so a release() ends its loop at once.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                Logger.info(TAG, builder.toString());
            }
            List<BrowserInfo> httpCheck = filterByConnectType(Constant.CONNECT_TYPE_HTTP, browseInfos);
            if (null != httpCheck && !httpCheck.isEmpty()) {
                // Only the raw response is logged here; this method applies nothing from it to the
                // entries.
                String httpCheckResponse = KeepAliveUtitls.httpPostCheckTvState(CloudAPI.sGetTVListStatus, httpCheck);
                Logger.info(TAG, httpCheckResponse);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the input is null or empty, which is why both callers
     * test for null; otherwise it returns a new list of the matching entries in input order.
     */
    private static List<BrowserInfo> filterByConnectType(int connectType, Collection<BrowserInfo> browseInfos) {
        List<BrowserInfo> infos = null;

        if (null != browseInfos && !browseInfos.isEmpty()) {
            infos = new ArrayList<BrowserInfo>();
            for (BrowserInfo info : browseInfos) {
                if (info.getConnectType() == connectType) {
                    infos.add(info);
                }
            }
        } else {
            Logger.info(TAG, "filterBrowserInfosByConnectType is empty");
        }
        return infos;
    }

    public void release() {
        Logger.info(TAG, "release");
        // The interrupt comes first so that a sleeping loop wakes and exits. Clearing the list
        // leaves the loop nothing to report even if it is in the middle of a round.
        this.interrupt();
        running = false;
        listener = null;
        if (null != browseInfos) {
            browseInfos.clear();
            browseInfos = null;
        }
    }
}
