/*
 * Runs the cloud-backed parts of LelinkServiceManagerImpl against a CloudStandIn that TestSupport
 * points the SDK at. The areas covered are cloud device-list receivers joining browse results, a
 * stored list used while that list is down, QR and pin-code lookups, usage and relation reports,
 * and per-receiver server info. setUp fills Session's tid and token before the manager is built,
 * passes the licence check and then sets the private authSuccess flag by reflection. tearDown
 * undoes every static it touched so later Robolectric tests start from the same place. A receiver
 * that must show up in browse results gets a real listening loopback port from tvPort.
 */
package com.hpplay.sdk.source.browse.impl;

import static com.hpplay.sdk.source.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImplTest.context;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.browse.api.IConferenceFuzzyMatchingPinCodeListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.stubs.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receivers from the cloud, QR and pin codes, reports and server info, behind the licence check:
 * each test starts where a passed check leaves the SDK (tid, token, the stored pass, authSuccess).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudReceiversTest {
    /**
     * Every socket opened by tvPort or the server-info test is kept here so tearDown can close it.
     * Closing a socket also ends its accept thread, because accept then throws.
     */
    private final List<ServerSocket> tvPorts = new ArrayList<>();
    /**
     * Listener callbacks arrive on SDK threads while the test thread reads, hence the
     * copy-on-write list; each entry is the result code, a space, then the receiver fields or
     * "null".
     */
    private final List<String> parsed = new CopyOnWriteArrayList<>();
    /**
     * The browse listener replaces the whole list rather than changing it, and waitFor reads it
     * from another thread, so the field is volatile.
     */
    private volatile List<LelinkServiceInfo> found = new ArrayList<>();
    private CloudStandIn cloud;
    private LelinkServiceManagerImpl sdk;
    private String user;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn();
        TestSupport.pointCloudAt(cloud);
        // mAuthStatusCode is static, so a value left by an earlier test would otherwise carry into
        // this one.
        AuthSDK.mAuthStatusCode = 0;
        // DeviceManager is a singleton that outlives each test; it is released before a new
        // manager is made.
        DeviceManager.getInstance().release();
        TestSupport.wifiOnLoopback();
        DeviceUtil.setIMEI("860000000000001");
        // What a passed check stored: tid, token and the pass itself.
        Session.getInstance().tid = "tid-1";
        Session.getInstance().token = "token-1";
        sdk = new LelinkServiceManagerImpl(context());
        sdk.setOnBrowseListener((code, infos) -> found = new ArrayList<>(infos));
        // setAuthSuccess runs after the check because pin lookups are refused with code 3 while
        // the flag is false (see pinCodesAskTheCloud).
        TestSupport.passLicenceCheck(sdk);
        setAuthSuccess(true);
        // The UID is read only after the check. The cloud's device list and the /device/get query
        // are both keyed on it.
        user = Session.getInstance().getUID();
    }

    @After
    public void tearDown() throws Exception {
        // The SDK is stopped first so that its threads are done before the sockets and the cloud
        // they talk to are closed.
        sdk.stopBrowse();
        sdk.release();
        for (ServerSocket port : tvPorts) {
            port.close();
        }
        cloud.close();
        // The chained assignment clears both session fields in one statement.
        Session.getInstance().tid = Session.getInstance().token = null;
        DeviceUtil.setIMEI("");
    }

    @Test
    public void cloudListJoinsBrowseAndDeleteRemovesIt() throws Exception {
        // The address points at a live loopback port, because a receiver is only listed once its
        // port accepts a connection (see tvPort).
        cloud.addReceiver("tv-1", "Cloud TV", "127.0.0.1", tvPort(), 0, "111111");
        cloud.addToDeviceList(user, "tv-1");
        sdk.browse(1);
        // The 20 s limit covers the browse start, the cloud round trip and the alive check.
        waitFor(() -> uids(found).contains("tv-1"), 20000);
        assertEquals("Cloud TV", found.get(0).getName());
        // The request log records path and query, so this proves the list was asked for with this
        // user's UID.
        assertTrue(cloud.requests.toString().contains("/device/get?{uid=" + user));
        sdk.deleteRemoteServiceInfo(found.get(0));
        // Deleting goes through the cloud, so the test waits for the cloud's copy of the list to
        // empty.
        waitFor(() -> cloud.deviceList(user).isEmpty(), 5000);
    }

    @Test
    public void storedListStandsInForAFailedCloudAndItsAddsAreSentLater() throws Exception {
        BrowserInfo info = new BrowserInfo(1, 1);
        info.setUid("tv-2");
        info.setName("Kitchen");
        info.setIp("127.0.0.1");
        info.setPort(tvPort());
        // The stored list is a JSON array of encoded LelinkServiceInfo under
        // key_local_service_config. It is the only source of tv-2, because the cloud list is
        // switched down next.
        Preference.getInstance().put("key_local_service_config",
                "[" + new LelinkServiceInfo(1, info).encode() + "]");
        cloud.setDeviceListDown(true);
        sdk.browse(1);
        waitFor(() -> uids(found).contains("tv-2"), 20000);
        // While the list is down the SDK still sends /device/add for the stored receiver, but the
        // cloud keeps nothing, as the next assert shows.
        assertTrue(cloud.count("/device/add") >= 1);
        assertTrue(cloud.deviceList(user).isEmpty());

        cloud.setDeviceListDown(false);
        sdk.stopBrowse();
        // Only a fresh browse, after stopBrowse, sends the add again; this time it lands in the
        // user's list.
        sdk.browse(1);
        waitFor(() -> cloud.deviceList(user).contains("tv-2"), 5000);
    }

    @Test
    public void qrCodeGivesItsReceiver() throws Exception {
        int port = tvPort();
        IParceResultListener listener = (code, info) -> parsed.add(code + " " + (info == null ? null
                : info.getUid() + " " + info.getName() + " " + info.getPort()));
        // A lelink URL with u, name, ip and port gives code 1 and a receiver carrying those
        // fields.
        sdk.addQRServiceInfo("lelink://qr/?u=tv-3&name=Hall&ip=127.0.0.1&port=" + port, listener);
        sdk.addQRServiceInfo("not a receiver", listener);
        // The same URL without ip gives code 0 and no receiver, as the unparsable text on the line
        // above does.
        sdk.addQRServiceInfo("lelink://qr/?u=tv-3&name=Hall&port=" + port, listener);
        assertEquals(List.of("1 tv-3 Hall " + port, "0 null", "0 null"), parsed);
        // An empty string is rejected with an exception rather than a code.
        assertThrows(IllegalArgumentException.class, () -> sdk.addQRServiceInfo("", listener));
    }

    @Test
    public void pinCodesAskTheCloud() throws Exception {
        cloud.addReceiver("tv-4", "Meeting A", "127.0.0.1", 7001, 7002, "123456");
        cloud.addReceiver("tv-5", "Meeting B", "127.0.0.1", 7003, 7004, "123789");
        IParceResultListener listener = (code, info) -> parsed.add(code + " " + (info == null ? null
                : info.getUid() + " " + info.getPort() + " " + info.getPinCode()));
        // While authSuccess is false the lookup is answered with 3 and no receiver, before the
        // next call is made.
        setAuthSuccess(false);
        sdk.addPinCodeServiceInfo("123456", listener);
        setAuthSuccess(true);
        // With the flag set, the pin goes to the cloud and comes back as code 1 with tv-4's first
        // port 7001 and its pin.
        sdk.addPinCodeServiceInfo("123456", listener);
        waitFor(() -> parsed.size() == 2, 5000);
        // A pin that no receiver has gives code 0.
        sdk.addPinCodeServiceInfo("999999", listener);
        waitFor(() -> parsed.size() == 3, 5000);
        assertEquals(List.of("3 null", "1 tv-4 7001 123456", "0 null"), parsed);

        // Conference pin codes go to the conference server; a part of one matches all it begins.
        List<String> fuzzy = new CopyOnWriteArrayList<>();
        // Option 1048593 sets the conference server root. The trailing slash given here is why the
        // lookup URL reads root + "pincode" on the next line.
        assertEquals(1, sdk.setOption(1048593, cloud.root() + "/"));
        assertEquals(cloud.root() + "/pincode", CloudAPI.sConferencePinCode);
        assertEquals(1, sdk.setOption(1048611, (IConferenceFuzzyMatchingPinCodeListener) infos -> fuzzy.add(uids(infos).toString())));
        // Sending "123" with 1920 and 1080 asks for every receiver whose pin begins with those
        // digits. Both 123456 and 123789 match.
        assertEquals(1, sdk.setOption(1048612, "123", 1920, 1080));
        waitFor(() -> fuzzy.size() == 1, 5000);
        // The three /pincode requests are 123456, 999999 and this fuzzy "123". The lookup refused
        // with code 3 therefore sent nothing.
        assertEquals(3, cloud.count("/pincode"));
        assertTrue(fuzzy.get(0).contains("tv-4") && fuzzy.get(0).contains("tv-5"));
        // With a full pin, the same option answers through the ordinary parse listener: tv-5 at
        // its first port 7003.
        assertEquals(1, sdk.setOption(1048612, "123789"));
        waitFor(() -> parsed.size() == 4, 5000);
        assertEquals("1 tv-5 7003 123789", parsed.get(3));

        // Binding a socket and closing it at once yields a loopback port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CloudAPI.sDeviceRoot = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // updateDynamicUrls rebuilds the lookup URLs from the changed root, so the next lookup
        // fails to connect and is answered with code 2.
        CloudAPI.updateDynamicUrls();
        sdk.addPinCodeServiceInfo("123456", listener);
        waitFor(() -> parsed.size() == 5, 5000);
        assertEquals("2 null", parsed.get(4));
    }

    @Test
    public void usageAndRelationReportsGoToTheCloud() throws Exception {
        // The click is reported later as et=push_click with channel=key, checked at the end.
        sdk.onPushButtonClick();
        cloud.addReceiver("tv-6", "Den", "127.0.0.1", tvPort(), 0, "222222");
        cloud.addToDeviceList(user, "tv-6");
        sdk.browse(1);
        waitFor(() -> uids(found).contains("tv-6"), 20000);
        // Robolectric's main-looper clock does not move by itself. Idling it by RELATION_DELAY_MS
        // lets the delayed relation report come due, and that report lists tv-6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RelationHandler.RELATION_DELAY_MS));
        waitFor(() -> reports("et=relation").contains("ulist=tv-6"), 5000);
        // Losing the browse list sends a browse report with st=1.
        sdk.onBrowseListGone();
        waitFor(() -> reports("et=browse").contains("st=1"), 5000);
        assertTrue(reports("et=push_click").contains("channel=key"));

        // release() ends the relation reports' thread.
        Field field = LelinkServiceManagerImpl.class.getDeclaredField("relationHandler");
        field.setAccessible(true);
        Thread relation = ((RelationHandler) field.get(sdk)).getLooper().getThread();
        sdk.release();
        waitFor(() -> !relation.isAlive(), 5000);
    }

    @Test
    public void option65539AsksEachReceiverForItsServerInfo() throws Exception {
        // This port answers a single request from the thread below; tv-8's port accepts and closes
        // at once, so tv-8 never gets an answer.
        ServerSocket tv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        tvPorts.add(tv);
        List<String> requests = new CopyOnWriteArrayList<>();
        Thread answering = new Thread(() -> {
            try (Socket socket = tv.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                // Reading one byte at a time stops exactly at the blank line that ends the request
                // head; the char cast is enough for ASCII headers.
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                requests.add(head.toString());
                String body = "<plist><dict><key>deviceid</key><string>tv-7</string></dict></plist>";
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // An exception is recorded instead of thrown, so a failed exchange shows in the
                // assertions rather than being lost on this thread.
                requests.add(e.toString());
            }
        });
        answering.start();
        List<String> results = new CopyOnWriteArrayList<>();
        // Each receiver's server info is asked at the port in its "airplay" extra, not at a Lelink
        // port.
        List<LelinkServiceInfo> tvs = List.of(receiver("tv-7", tv.getLocalPort()), receiver("tv-8", tvPort()));
        // The cast selects the listener type for the lambda. Option 65539 then calls it once per
        // receiver, with the body of the answer or null.
        assertEquals(1, sdk.setOption(65539, (com.hpplay.sdk.source.browse.api.IAPICallbackListener)
                (info, serverInfo) -> results.add(info.getUid() + " " + serverInfo), tvs));
        waitFor(() -> results.size() == 2, 15000);
        answering.join(5000);
        assertTrue(requests.get(0).startsWith("GET /server-info HTTP/1.1\r\n"));
        // The request carries the session's HID in the X-LeLink-Device-ID header.
        assertTrue(requests.get(0).contains("X-LeLink-Device-ID: " + Session.getInstance().getHID() + "\r\n"));
        assertEquals("tv-7 <plist><dict><key>deviceid</key><string>tv-7</string></dict></plist>", results.get(0));
        // The receiver that gave no answer is reported with a null server info, after tv-7.
        assertEquals("tv-8 null", results.get(1));
    }

    /**
     * Only uid, ip and the "airplay" extra are set; the server-info option needs nothing more.
     */
    private LelinkServiceInfo receiver(String uid, int airplayPort) {
        BrowserInfo info = new BrowserInfo(1, 1);
        info.setUid(uid);
        info.setIp("127.0.0.1");
        info.getExtras().put("airplay", String.valueOf(airplayPort));
        return new LelinkServiceInfo(1, info);
    }

    /**
     * Concatenates every /report? request that contains the event text, so one contains() can
     * search them all. The result is an empty string when there are none.
     */
    private String reports(String event) {
        StringBuilder matching = new StringBuilder();
        for (String request : cloud.requests) {
            if (request.startsWith("/report?") && request.contains(event)) {
                matching.append(request);
            }
        }
        return matching.toString();
    }

    /**
     * A port that accepts connections, as a receiver's Lelink port does for the alive check.
     */
    private int tvPort() throws Exception {
        // The backlog of 50 lets repeated alive checks queue. Each accepted connection is closed
        // at once, and the loop ends when closing the socket makes accept throw.
        ServerSocket port = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        tvPorts.add(port);
        Thread accepting = new Thread(() -> {
            while (!port.isClosed()) {
                try {
                    port.accept().close();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // The thread is a daemon, so one left blocked in accept cannot keep the JVM alive.
        accepting.setDaemon(true);
        accepting.start();
        return port.getLocalPort();
    }

    private void setAuthSuccess(boolean success) throws Exception {
        // The flag is private, so it is written by reflection on the current manager.
        Field field = LelinkServiceManagerImpl.class.getDeclaredField("authSuccess");
        field.setAccessible(true);
        field.set(sdk, success);
    }

    /**
     * Keeps the input order, so contains() and toString() reflect the list as given.
     */
    private static List<String> uids(List<LelinkServiceInfo> infos) {
        List<String> uids = new ArrayList<>();
        for (LelinkServiceInfo info : infos) {
            uids.add(info.getUid());
        }
        return uids;
    }
}
