/*
 * Browses type 3 against a DlnaRendererStandIn on loopback. It checks that the renderer, found
 * over SSDP, is listed with fields from its description and packet, and that it leaves the list
 * once the renderer stops. Instead of setting a session, the test passes the licence gate by
 * storing sdk_verify_successful after setLelinkSetting, as a passed check does.
 */
package com.hpplay.sdk.source.browse.impl;

import static com.hpplay.sdk.source.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.DlnaRendererStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {
    /**
     * The browse listener replaces the whole list and waitFor reads it from another thread, hence
     * volatile.
     */
    private volatile List<LelinkServiceInfo> found = Collections.emptyList();

    @Test
    public void rendererFoundOverSsdpIsListedAndLeavesWhenItSaysGoodbye() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        DlnaRendererStandIn renderer = new DlnaRendererStandIn("Bedroom TV", "Acme", 60000);
        TestSupport.pointCloudAt(cloud);
        AuthSDK.mAuthStatusCode = 0;
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.wifiOnLoopback();
        LelinkServiceManagerImpl sdk = new LelinkServiceManagerImpl(context);
        sdk.setOnBrowseListener((code, infos) -> found = new ArrayList<>(infos));
        sdk.setLelinkSetting(new LelinkSetting("key", "secret"));
        // Behind the check: what a passed check stores.
        Preference.getInstance().put("sdk_verify_successful", true);
        renderer.start();
        try {
            sdk.browse(3);
            waitFor(() -> found.stream().anyMatch(i -> "Bedroom TV".equals(i.getName())), 15000);
            LelinkServiceInfo info = found.stream().filter(i -> "Bedroom TV".equals(i.getName())).findFirst().get();
            assertEquals("127.0.0.1", info.getIp());
            // The browser info is looked up with the same 3 that browse was called with.
            BrowserInfo dlna = info.getBrowserInfos().get(3);
            // dlna_location holds the renderer's description URL. The full SSDP packet, checked
            // below, contains that same URL.
            assertEquals(renderer.getLocation(), dlna.getExtras().get("dlna_location"));
            assertEquals("Acme", dlna.getExtras().get("manufacturer"));
            assertEquals("StandIn Renderer", dlna.getModel());
            assertTrue(dlna.getExtras().get("ssdp_packet_data").contains(renderer.getLocation()));

            // Stopping the renderer must take it out of the list within 15 s.
            renderer.stop();
            waitFor(() -> found.stream().noneMatch(i -> "Bedroom TV".equals(i.getName())), 15000);
        } finally {
            // The finally block releases the SDK and stops the renderer and cloud even when an
            // assertion fails.
            sdk.release();
            renderer.stop();
            cloud.close();
        }
    }
}
