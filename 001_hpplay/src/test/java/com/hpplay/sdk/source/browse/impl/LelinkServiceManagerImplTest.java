/*
 * Covers the licence check around LelinkServiceManagerImpl and browsing for receivers announced
 * over mDNS by ReceiverStandIn. The tests check that a refused check blocks browse, which TXT
 * fields decide listing, when a refused check is asked again, and that the mDNS browser holds and
 * frees the multicast lock. setUp registers an AuthListener through option 65540, which records
 * 200 on success or the error code on failure. It also registers a browse listener that keeps the
 * last code and list. Tests then wait on those fields.
 */
package com.hpplay.sdk.source.browse.impl;

import static com.hpplay.sdk.source.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.handler.JmDNSBrowerHandler;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LelinkServiceManagerImplTest {
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Every check's answer is appended in order, so its size counts the checks made.
     */
    private final List<Integer> authCodes = new CopyOnWriteArrayList<>();
    /**
     * The last code given to the browse listener; the tests show -1 when browsing is refused.
     */
    private volatile int browseCode;
    private volatile List<LelinkServiceInfo> found = Collections.emptyList();
    /**
     * Receivers made by receiver(), closed in tearDown.
     */
    private final List<AutoCloseable> toClose = new ArrayList<>();
    private CloudStandIn cloud;
    private LelinkServiceManagerImpl sdk;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn();
        TestSupport.pointCloudAt(cloud);
        AuthSDK.mAuthStatusCode = 0;
        TestSupport.wifiOnLoopback();
        sdk = new LelinkServiceManagerImpl(context());
        sdk.setOption(65540, new AuthListener() {
            @Override
            public void onAuthSuccess(String tid, String token) {
                authCodes.add(200);
            }

            @Override
            public void onAuthFailed(int errorCode) {
                authCodes.add(errorCode);
            }
        });
        sdk.setOnBrowseListener((code, infos) -> {
            browseCode = code;
            found = new ArrayList<>(infos);
        });
    }

    @After
    public void tearDown() throws Exception {
        sdk.release();
        // Receivers take a few seconds each to say goodbye over mDNS: closed side by side.
        List<Thread> closing = new ArrayList<>();
        for (AutoCloseable c : toClose) {
            Thread thread = new Thread(() -> {
                try {
                    c.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            thread.start();
            closing.add(thread);
        }
        for (Thread thread : closing) {
            // Each join is bounded to 10 s so a stuck close cannot hang the run.
            thread.join(10000);
        }
        cloud.close();
    }

    @Test
    public void refusedCheckRefusesBrowseAndBehindItReceiversComeAndGo() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        sdk.setOption(1048615, (ILogCallback) (code, log) -> logs.add(log));
        // A setting with an empty secret is rejected on the calling thread, before any check
        // starts.
        assertThrows(IllegalArgumentException.class, () -> sdk.setLelinkSetting(new LelinkSetting("key", "")));
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        waitFor(() -> !authCodes.isEmpty(), 10000);
        // The cloud refuses this key with 401, and the check logs the answer through the callback
        // set by option 1048615.
        assertEquals(Integer.valueOf(401), authCodes.get(0));
        assertTrue(logs.contains("AuthSDK:auth answer: 401"));
        sdk.browse(1);
        // A refused check makes browse answer -1 on the calling thread, with an empty list.
        assertEquals(-1, browseCode);
        assertTrue(found.isEmpty());

        // Behind the check: what a passed check stores.
        Preference.getInstance().put("sdk_verify_successful", true);
        // The TXT channel field is given as lebo-tv-1-60001-5.5.
        ReceiverStandIn tv = receiver("Living room", "uid-1", Map.of("channel", "lebo-tv-1-60001-5.5"));
        sdk.browse(1);
        waitFor(() -> found.size() == 1, 20000);
        LelinkServiceInfo info = sdk.getLelinkServiceInfos().get(0);
        assertEquals("Living room", info.getName());
        assertEquals("uid-1", info.getUid());
        assertEquals("127.0.0.1", info.getIp());
        // The receiver's airplay port is exposed as the "airplay" extra of browser info 1.
        assertEquals(String.valueOf(tv.getAirplayPort()), info.getBrowserInfos().get(1).getExtras().get("airplay"));

        tv.close();
        // The goodbye gives code 1 with an empty list.
        waitFor(() -> browseCode == 1 && found.isEmpty(), 20000);
        sdk.stopBrowse();
        // After stopBrowse at least one /report reaches the cloud.
        waitFor(() -> cloud.count("/report") >= 1, 5000);
    }

    @Test
    public void txtDecidesWhichReceiversAreListed() throws Exception {
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        Preference.getInstance().put("sdk_verify_successful", true);
        // Option 65541 is set to true before browsing, which affects the receivers listed below.
        sdk.setOption(65541, true);
        receiver("v3", "u3", Map.of("vv", "2"));
        // With the four TXT records below, only v3 (vv=2) and channel60001 (fourth channel field
        // 60001) are listed, while v2 and v501 are left out.
        receiver("channel60001", "u4", Map.of("version", "x", "channel", "a-b-c-60001-d", "vv", "1"));
        receiver("v2", "u5", Map.of("version", "2.0"));
        receiver("v501", "u6", Map.of("channel", "a-b-c-5.0.1.6"));
        sdk.browse(0);
        waitFor(() -> found.size() >= 2, 20000);
        // The extra 2 s gives a receiver that should stay out time to appear, so the exact list
        // below is meaningful.
        Thread.sleep(2000);
        List<String> names = new ArrayList<>();
        for (LelinkServiceInfo info : found) {
            names.add(info.getName());
        }
        assertEquals(List.of("channel60001", "v3"), names);
        // channel60001's vv=1 is not kept in its extras, whereas v3's vv=2 is kept.
        assertFalse(found.get(0).getBrowserInfos().get(1).getExtras().containsKey("vv"));
        assertEquals("2", found.get(1).getBrowserInfos().get(1).getExtras().get("vv"));
    }

    @Test
    public void refusedCheckIsRetriedOnBrowseAndWifiUntil402() throws Exception {
        // The checks are counted one at a time: the first comes from setLelinkSetting, the second
        // from browse and the third from the Wi-Fi connect broadcast. All three are refused with
        // 401.
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        waitFor(() -> authCodes.size() == 1, 10000);
        sdk.browse(1);
        waitFor(() -> authCodes.size() == 2, 10000);
        wifiConnected();
        waitFor(() -> authCodes.size() == 3, 10000);
        assertEquals(List.of(401, 401, 401), authCodes);

        // After the cloud blocks the key, the next check answers 402.
        cloud.block("key");
        sdk.browse(1);
        waitFor(() -> authCodes.size() == 4, 10000);
        assertEquals(Integer.valueOf(402), authCodes.get(3));
        // 402 refuses browsing even with a stored pass, and nothing asks again.
        Preference.getInstance().put("sdk_verify_successful", true);
        sdk.browse(1);
        wifiConnected();
        // The pause and the main-looper idle give any retry a chance to appear. The counts staying
        // at 4 shows that neither browse nor Wi-Fi asked again.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, browseCode);
        assertEquals(4, cloud.count("/auth"));
        assertEquals(4, authCodes.size());
    }

    @Test
    public void mdnsBrowserStartsAfterAStopWhileIdleAndItsCloseLetsGoOfTheMulticastLock() throws Exception {
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        JmDNSBrowerHandler mdns = new JmDNSBrowerHandler(context());
        // stopScan comes before any startScan, and the next start must still work.
        mdns.stopScan();
        mdns.startScan();
        // A running scan holds exactly one Wi-Fi multicast lock, and release frees it.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        mdns.release();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    private void wifiConnected() {
        // The broadcast carries a CONNECTED NetworkInfo and a bssid. Idling the main looper runs
        // the registered receivers before this method returns.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        context().sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE")
                .putExtra("networkInfo", networkInfo).putExtra("bssid", "02:00:00:00:00:01"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ReceiverStandIn receiver(String name, String uid, Map<String, String> txt) throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn(loopback, name, uid, txt);
        toClose.add(receiver);
        return receiver;
    }

    /**
     * CloudReceiversTest imports this statically, so both classes use the same application
     * context.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
