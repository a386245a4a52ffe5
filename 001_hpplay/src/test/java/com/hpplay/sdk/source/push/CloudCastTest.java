/*
 * Runs cloud casting end to end against loopback servers. setUp points CloudAPI's static cloud
 * root and IM address at a CloudStandIn and an ImServerStandIn, then sets the IMEI, the session
 * token and the licence pass. Each test then acts through LelinkServiceManagerImpl, MessageClient
 * or LelinkPlayerImpl and polls the shared events list, which the listeners fill with strings.
 * connect builds a type-4 receiver and returns only once the player logged "connect 4" and the IM
 * server holds one session for the user, so the player tests start from an open IM session.
 */
package com.hpplay.sdk.source.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.message.MessageClient;
import com.hpplay.sdk.source.message.MessageListener;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.ImServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Receivers reached through the cloud and its IM server, behind the licence check: each test
 * starts where a passed check leaves the SDK (token and the stored pass).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCastTest {
    /**
     * Callbacks append to this list while waitFor streams over it on the test thread, hence a
     * CopyOnWriteArrayList; the list is also handed to TestSupport.waitFor.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CloudStandIn cloud;
    private ImServerStandIn im;
    private LelinkServiceManagerImpl sdk;
    private LelinkPlayerImpl player;
    /**
     * Read from Session only after passLicenceCheck has run; the receivers and IM sessions below
     * are keyed by this uid.
     */
    private String user;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn();
        im = new ImServerStandIn();
        // Without this, CloudStandIn answers every POST /PushUrl with "404" instead of forwarding
        // it.
        cloud.setImServer(im);
        // These are static fields, so each setUp overwrites them with the ports of the new
        // servers.
        CloudAPI.sGLSBRoot = cloud.root();
        CloudAPI.sImServer = im.address();
        TestSupport.pointCloudAt(cloud);
        DeviceUtil.setIMEI("860000000000002");
        // The same token the message-client test passes to MessageClient.
        Session.getInstance().token = "token-1";
        sdk = new LelinkServiceManagerImpl(RuntimeEnvironment.getApplication());
        TestSupport.passLicenceCheck(sdk);
        user = Session.getInstance().getUID();
        // The message-client test authenticates with app key "key", the key registered here.
        im.setAppSecret("key", "secret");
    }

    /**
     * Releases the player before the SDK and the servers, then clears the static token and IMEI so
     * nothing carries into the next test.
     */
    @After
    public void tearDown() throws Exception {
        // player stays null in tests that never called connect.
        if (player != null) {
            player.release();
        }
        sdk.stopBrowse();
        sdk.release();
        im.close();
        cloud.close();
        Session.getInstance().token = null;
        DeviceUtil.setIMEI("");
    }

    @Test
    public void imBrowseReportsTheUsersCloudReceivers() throws Exception {
        im.addReceiver(user, "tv-im", "Cloud TV");
        List<List<LelinkServiceInfo>> lists = new CopyOnWriteArrayList<>();
        // Code 1 records a copy of the found list, so later changes to infos do not alter it; any
        // other code records an empty list, so the wait only ends on a successful report.
        sdk.setOnBrowseListener((code, infos) -> lists.add(code == 1 ? new ArrayList<>(infos) : List.of()));
        sdk.browse(4);
        waitFor(() -> lists.stream().anyMatch(l -> l.size() == 1 && "tv-im".equals(l.get(0).getUid())));
        LelinkServiceInfo found = lists.get(lists.size() - 1).get(0);
        assertEquals("Cloud TV", found.getName());
        // The receiver's entries are keyed by browser type, and entry 4 is the one browse(4) was
        // asked for.
        assertEquals(4, found.getBrowserInfos().get(4).getType());
    }

    @Test
    public void messageClientAuthenticatesRelaysAndReconnects() throws Exception {
        // The port is the part after ":" in the server's "host:port" address.
        MessageClient client = new MessageClient("127.0.0.1", Integer.parseInt(im.address().split(":")[1]),
                user, "key", "token-1");
        client.setListener(new MessageListener() {
            @Override
            public void onMsg(long timestamp, String msg) {
                events.add(msg);
            }
        });
        client.connect();
        // The user has no receivers, so an empty tvs list is the first message once the login
        // succeeds.
        waitFor(() -> events.contains("{\"tvs\":[]}"));
        im.deliver(user, "hello");
        waitFor(() -> events.contains("hello"));
        im.drop(user);
        // A second empty list shows the client logged in again after the server dropped its
        // session.
        waitFor(() -> events.stream().filter("{\"tvs\":[]}"::equals).count() == 2);
        client.disconnect();
        waitFor(() -> im.sessions(user) == 0);
    }

    @Test
    public void cloudCastPushesControlsAndHearsTheReceiver() throws Exception {
        im.addReceiver(user, "tv-im", "Cloud TV");
        LelinkServiceInfo tv = connect("tv-im");
        LelinkPlayerInfo video = item(tv, 102);
        video.setMediaAsset(new MediaAssetBean());
        player.setDataSource(video);
        player.start();
        // The listener set in connect logs the relevant-info callback as "result <type> <result>".
        waitFor(() -> events.contains("start") && events.contains("position 120 0")
                && events.stream().anyMatch(e -> e.startsWith("result 2 ") && e.contains("\"result\":200")));
        // Exactly one push reached the IM server, carrying the URL that item() sets.
        assertEquals(List.of("http://127.0.0.1:1/movie.mp4"), im.pushedUrls);
        player.pause();
        waitFor(() -> events.contains("pause"));
        player.seekTo(42);
        waitFor(() -> events.contains("position 120 42"));
        player.setVolume(30);
        waitFor(() -> im.getVolume("tv-im") == 30);
        player.subVolume();
        // subVolume lowers by one step, so 30 becomes 29.
        waitFor(() -> im.getVolume("tv-im") == 29);
        // A receiver-side state report of 3 must reach the player listener as "completion"; after
        // stop, a report of 4 must arrive as the error pair below.
        im.tvState(user, "any", 3, 0);
        waitFor(() -> events.contains("completion"));
        player.stop();
        waitFor(() -> events.contains("stop"));
        im.tvState(user, "any", 4, 0);
        waitFor(() -> events.contains("error 210010 210011"));
        player.release();
        // Releasing the player must also close its IM session.
        waitFor(() -> im.sessions(user) == 0);
    }

    /**
     * "tv-gone" was never added to the IM server, and type 101 is the audio case named in the
     * method.
     */
    @Test
    public void audioWithoutSupportAndAnUnknownReceiverAreRefused() throws Exception {
        LelinkServiceInfo tv = connect("tv-gone");
        player.setDataSource(item(tv, 101));
        player.start();
        waitFor(() -> events.contains("error 210000 210003"));
        player.setDataSource(item(tv, 102));
        player.start();
        waitFor(() -> events.contains("error 210000 210004"));
        // Neither refusal may reach the IM server.
        assertTrue(im.pushedUrls.isEmpty());
    }

    private LelinkServiceInfo connect(String uid) throws Exception {
        BrowserInfo browserInfo = new BrowserInfo(4, 1);
        browserInfo.setUid(uid);
        browserInfo.setName("Cloud TV");
        browserInfo.setOnline(true);
        LelinkServiceInfo tv = new LelinkServiceInfo(1, browserInfo);
        player = new LelinkPlayerImpl(RuntimeEnvironment.getApplication());
        // The listeners are set before connect, so the "connect 4" event is not missed.
        player.setConnectListener(TestSupport.connectEvents(events));
        player.setRelevantInfoListener((type, result) -> events.add("result " + type + " " + result));
        player.setPlayerListener(TestSupport.playerEvents(events));
        player.connect(tv);
        waitFor(() -> events.contains("connect 4") && im.sessions(user) == 1);
        return tv;
    }

    private static LelinkPlayerInfo item(LelinkServiceInfo tv, int type) {
        LelinkPlayerInfo item = new LelinkPlayerInfo();
        item.setType(type);
        // The same URL the push test expects in pushedUrls.
        item.setUrl("http://127.0.0.1:1/movie.mp4");
        item.setLelinkServiceInfo(tv);
        return item;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15000 ms, so results that arrive after a call has returned are still
        // seen.
        TestSupport.waitFor(condition, 15000, () -> events);
    }
}
