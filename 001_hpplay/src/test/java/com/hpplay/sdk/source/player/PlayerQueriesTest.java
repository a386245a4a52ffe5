package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The capability queries, the system-app option, interactive-ad reports and release() of
 * LelinkPlayerImpl, against two receiver stand-ins and the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerQueriesTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void queriesOptionAdReportsAndReleaseOfEveryReceiver() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn();
             ReceiverStandIn tv1 = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "TV1", "uid-1", Map.of());
             ReceiverStandIn tv2 = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "TV2", "uid-2", Map.of())) {
            CloudAPI.sReportRoot = cloud.root();
            CloudAPI.updateDynamicUrls();
            // What the SDK's set-up (LelinkServiceManagerImpl) does before an app makes a player.
            Preference.initPreference(RuntimeEnvironment.getApplication());
            LelinkServiceInfo one = receiver(tv1, "uid-1");
            LelinkServiceInfo two = receiver(tv2, "uid-2");
            LelinkPlayerImpl player = new LelinkPlayerImpl(RuntimeEnvironment.getApplication());
            player.setConnectListener(new IConnectListener() {
                public void onConnect(LelinkServiceInfo info, int type) {
                    events.add("connect " + info.getUid());
                }

                public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                    events.add("disconnect " + what);
                }
            });
            assertFalse(player.canPlayOnlieVideo(one));
            player.connect(one);
            waitFor(() -> events.contains("connect uid-1"));
            // A Lelink receiver takes every kind; photo and audio through the fallback rule.
            assertTrue(player.canPlayLocalPhoto(one) && player.canPlayLocalVideo(one) && player.canPlayLocalAudio(one)
                    && player.canPlayOnliePhoto(one) && player.canPlayOnlieVideo(one)
                    && player.canPlayOnlieAudio(one) && player.canPlayScreen(one));
            assertFalse(player.canPlayLocalVideo(two) || player.canPlayOnlieVideo(two) || player.canPlayScreen(two));
            player.connect(two);
            waitFor(() -> events.contains("connect uid-2"));

            player.setOption(1048617, true);
            assertTrue(Preference.getInstance().get("is_system_app", false));

            player.setInteractiveAdListener(new InteractiveAdListener() {
            });
            LelinkPlayerInfo video = new LelinkPlayerInfo();
            video.setType(102);
            video.setUrl("http://127.0.0.1:1/none.mp4");
            video.setLelinkServiceInfo(one);
            player.setDataSource(video);
            player.start();
            waitFor(() -> tv1.getPlayedUrl() != null && cloud.count("/report") > 1);
            player.onAdShow(new AdInfo(7, "ad-1", new AdInfo(8, "ad-1", null)), 1);
            player.onAdClosed(new AdInfo(7, "ad-1", null), 2, 3);
            waitFor(() -> cloud.count("/report") >= 4);
            String reports = cloud.requests.toString();
            assertTrue(reports, reports.matches("(?s).*et=push_ad, .*sid=[0-9a-f-]{8,}.*"));
            assertTrue(reports, reports.contains("ev=100, cid=7, scid=8, asid=ad-1, policy=0, reason=1, src=10"));
            assertTrue(reports, reports.contains("ev=102, cid=7, scid=0, asid=ad-1, policy=2, reason=3, src=10"));

            player.release();
            waitFor(() -> tv1.requests.contains("POST /stop"));
            assertEquals(List.of(), player.getConnectLelinkServiceInfos());
            assertFalse(player.canPlayOnlieVideo(one) || player.canPlayOnlieVideo(two));
        }
    }

    private static LelinkServiceInfo receiver(ReceiverStandIn tv, String uid) {
        BrowserInfo browserInfo = new BrowserInfo(1, 1);
        browserInfo.setName(uid);
        browserInfo.setIp("127.0.0.1");
        browserInfo.setUid(uid);
        browserInfo.getExtras().put("airplay", String.valueOf(tv.getAirplayPort()));
        return new LelinkServiceInfo(1, browserInfo);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(condition, 20000, () -> events);
    }
}
