package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.DlnaRendererStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {
    private volatile List<LelinkServiceInfo> found = Collections.emptyList();

    @Test
    public void rendererFoundOverSsdpIsListedAndLeavesWhenItSaysGoodbye() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        DlnaRendererStandIn renderer = new DlnaRendererStandIn("Bedroom TV", "Acme", 60000);
        CloudAPI.sAuthRoot = CloudAPI.sDeviceRoot = CloudAPI.sReportRoot = cloud.root();
        CloudAPI.updateDynamicUrls();
        AuthSDK.mAuthStatusCode = 0;
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        LelinkServiceManagerImpl sdk = new LelinkServiceManagerImpl(context);
        sdk.setOnBrowseListener((code, infos) -> found = new ArrayList<>(infos));
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        // Behind the check: what a passed check stores.
        Preference.getInstance().put("sdk_verify_successful", true);
        renderer.start();
        try {
            sdk.browse(3);
            waitFor(() -> found.stream().anyMatch(i -> "Bedroom TV".equals(i.getName())));
            LelinkServiceInfo info = found.stream().filter(i -> "Bedroom TV".equals(i.getName())).findFirst().get();
            assertEquals("127.0.0.1", info.getIp());
            BrowserInfo dlna = info.getBrowserInfos().get(3);
            assertEquals(renderer.getLocation(), dlna.getExtras().get("dlna_location"));
            assertEquals("Acme", dlna.getExtras().get("manufacturer"));
            assertEquals("StandIn Renderer", dlna.getModel());
            assertTrue(dlna.getExtras().get("ssdp_packet_data").contains(renderer.getLocation()));

            renderer.stop();
            waitFor(() -> found.stream().noneMatch(i -> "Bedroom TV".equals(i.getName())));
        } finally {
            sdk.release();
            renderer.stop();
            cloud.close();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
