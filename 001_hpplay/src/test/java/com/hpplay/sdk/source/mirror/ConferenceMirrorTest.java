/*
 * Runs conference mirroring through LelinkPlayerImpl against a ConferenceReceiverStandIn that the
 * cloud lists under pin 778899. setUp fills the session, builds the screen-cast service through
 * MirrorTest.mirrorService and sets the static mirror and conference flags before the player is
 * made. It then records connect and player callbacks as strings in events. Tests compare those
 * strings and the receiver's logged messages (tv.infos) and requests (tv.requests). tearDown
 * clears the statics and closes the player, service, receiver and cloud.
 */
package com.hpplay.sdk.source.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hpplay.component.screencapture.AndroidStandIns;
import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkMultiServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.ConferenceReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Conference mirroring through LelinkMirrorPlayer: pin code or master, the pass-through kinds 8, 7 and 9, the mirror. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorTest.ShadowScreenCodec.class)
public class ConferenceMirrorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Connect events from TestSupport.connectEvents and the player listener's calls share this
     * list, so its order is the order of all callbacks.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CloudStandIn cloud;
    private ConferenceReceiverStandIn tv;
    private ServiceController<ScreenCastService> service;
    private LelinkPlayerImpl player;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn();
        TestSupport.pointCloudAt(cloud);
        // What a passed check stored.
        Session.getInstance().tid = "tid-1";
        Session.getInstance().token = "token-1";
        tv = new ConferenceReceiverStandIn(InetAddress.getLoopbackAddress(), 1280, 720, "MeetingTV");
        cloud.addReceiver("tv-c", "Meeting", "127.0.0.1", tv.getPort(), 0, "778899");
        service = MirrorTest.mirrorService(app);
        // Both flags are static and must be set before the player is built; tearDown sets them
        // back to false.
        DeviceConfig.mirrorMode = DeviceConfig.conferenceMode = true;
        player = new LelinkPlayerImpl(app);
        player.setConnectListener(TestSupport.connectEvents(events));
        player.setPlayerListener(new IConferenceMirrorListener() {
            public void onStart() {
                events.add("start");
            }

            public void onError(int what, int extra) {
                events.add("error " + what + " " + extra);
            }

            public void onAction(int status, int extra, String ip) {
                events.add("action " + status + " " + extra + " " + ip);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        DeviceConfig.mirrorMode = DeviceConfig.conferenceMode = false;
        Session.getInstance().tid = Session.getInstance().token = null;
        player.release();
        service.destroy();
        tv.close();
        cloud.close();
    }

    @Test
    public void pinCodeConnectsSendsTheListsAndTheStaffStartsTheMirror() throws Exception {
        LelinkServiceInfo a = remote(7001, "111111");
        LelinkServiceInfo b = remote(7002, "222222");
        // The group's master has port 7000 and no pin. Its pin 778899 is resolved through the
        // cloud, as the request log shows, and that is how the connection reaches tv.
        LelinkMultiServiceInfo group = new LelinkMultiServiceInfo(remote(7000, null), new ArrayList<>(Arrays.asList(a, b)));
        group.setPinCode("778899");
        player.connect(group);
        waitFor(() -> events.contains("connect 1"));
        assertTrue(cloud.requests.toString().contains("778899"));
        // The first message is type 8, and its data lists each member's ip, port and pin, followed
        // by "1".
        assertTrue(tv.infos.get(0), tv.infos.get(0).contains("\"type\":8") && tv.infos.get(0).endsWith(
                "\"data\":[[{\"ip\":\"127.0.0.1\",\"port\":7001,\"pinCode\":\"111111\"},{\"ip\":\"127.0.0.1\",\"port\":7002,\"pinCode\":\"222222\"}],\"1\"]}"));

        LelinkPlayerInfo source = new LelinkPlayerInfo();
        source.setIntent(AndroidStandIns.projectionIntent(new ArrayList<>(), new Object[1]));
        // Options 65544 and 65545 carry the jobNumber and department, which appear in the type 7
        // message checked below.
        source.setOption(65544, "E1024");
        source.setOption(65545, "R&D");
        player.setDataSource(source);
        // Actions are set before the first start so that start is answered with them, which
        // reaches onAction as status 1, extra 2 and the ip.
        tv.actions = "[{\"status\":1,\"extra\":2,\"ip\":\"127.0.0.9\"}]";
        player.start(); // answered with the receiver's actions
        waitFor(() -> events.contains("action 1 2 127.0.0.9"));
        player.start(); // answered with the staff: the mirror starts
        // The service is started after the second start; the mirror's start event and POST /record
        // follow.
        MirrorTest.startService(app, service);
        waitFor(() -> events.contains("start") && tv.requests.contains("POST /record"));
        // The third message the receiver got is the staff message of type 7, with the mirror URI.
        String staff = tv.infos.get(2);
        assertTrue(staff, staff.contains("\"type\":7") && staff.contains("\"jobNumber\":\"E1024\"")
                && staff.contains("\"department\":\"R&D\"") && staff.contains("\"mirrorUri\""));

        // Options 1048596 and 1048608 each send one member in a new message, ending with "2" and
        // "3" respectively.
        player.setOption(1048596, a);
        waitFor(() -> tv.infos.size() == 4);
        player.setOption(1048608, b);
        waitFor(() -> tv.infos.size() == 5);
        assertTrue(tv.infos.get(3).endsWith("\"port\":7001,\"pinCode\":\"111111\"}],\"2\"]}"));
        assertTrue(tv.infos.get(4).endsWith("\"port\":7002,\"pinCode\":\"222222\"}],\"3\"]}"));
        player.stop();
        waitFor(() -> tv.requests.contains("POST /teardown"));
    }

    @Test
    public void connectFailuresAreReported() throws Exception {
        LelinkServiceInfo unknown = remote(7000, "000000");
        // Pin 000000 matches no receiver, so the connect is reported as disconnect 212010 212019.
        player.connect(unknown); // no receiver has that pin
        waitFor(() -> events.contains("disconnect 212010 212019"));

        int closed;
        // The socket is closed on leaving the block, so the port refuses connections and the
        // connect ends with 212017.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        player.connect(new LelinkMultiServiceInfo(remote(closed, null), Arrays.asList(remote(7001, "111111"))));
        waitFor(() -> events.contains("disconnect 212010 212017"));

        // A status of 500 refuses the device list, which arrives as an error 211000 211016 rather
        // than a disconnect.
        tv.status = 500; // the receiver refuses the device list
        player.connect(new LelinkMultiServiceInfo(remote(tv.getPort(), null), Arrays.asList(remote(7001, "111111"))));
        waitFor(() -> events.contains("error 211000 211016"));
        // The exact list shows that each failure gave one event and nothing else.
        assertEquals(Arrays.asList("disconnect 212010 212019", "disconnect 212010 212017", "error 211000 211016"), events);
    }

    /**
     * Only ip, port and pin are set; a null pin marks the master of a group.
     */
    private static LelinkServiceInfo remote(int port, String pin) {
        BrowserInfo info = new BrowserInfo(1, 1);
        info.setIp("127.0.0.1");
        info.setPort(port);
        LelinkServiceInfo serviceInfo = new LelinkServiceInfo(1, info);
        serviceInfo.setPinCode(pin);
        return serviceInfo;
    }

    /**
     * Waits up to 15 s, handing TestSupport a supplier of the events and the receiver's infos and
     * requests.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(condition, 15000, () -> events + " " + tv.infos + " " + tv.requests);
    }
}
