/*
 * JUnit tests, run under Robolectric, that drive the Hpplay SDK classes against servers on
 * loopback. The tests cover a dongle remote control over PlayControl and LelinkRemoteSDK, a
 * licence check against CloudStandIn followed by a browse, QR and pin code parsing, and video
 * pushes to a ReceiverStandIn, to a new Lelink receiver that wants a screen code, and to a
 * DlnaRendererStandIn. The push tests share two helpers. printer builds dynamic-proxy listeners
 * that print each callback and open a latch chosen by method name. pump drives the main looper
 * until such a latch opens. Tests with an assertion release their servers before they check it.
 */
package com.hpplay.example;

import com.hpplay.common.palycontrol.ControlListener;
import com.hpplay.common.palycontrol.DongleDevice;
import com.hpplay.common.palycontrol.PlayControl;
import com.hpplay.common.sendcontrol.DongleInfo;
import com.hpplay.common.sendcontrol.LelinkRemoteSDK;
import com.hpplay.common.sendcontrol.RemoteControllerListener;
import com.hpplay.common.sendcontrol.SettingListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.stubs.ReceiverStandIn;
import com.hpplay.stubs.NewLelinkReceiverStandIn;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.protocol.encrypt.Ed25519Handshake;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import com.sun.net.httpserver.HttpServer;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.stubs.CloudStandIn;
import com.hpplay.stubs.DlnaRendererStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's side of each job, on loopback, under Robolectric. One method a job; add yours as
 * another @Test method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HpplayExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HpplayExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "example done" : "example failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(String line) {
        System.out.println(line);
    }

    /**
     * The dongle: PlayControl on loopback with a listener playing the player behind it.
     */
    static class Dongle implements ControlListener {
        /**
         * Mutable dongle state. Command 27 overwrites the name and 28 reports it. Command 13 adds
         * to the volume and 14 reports it: from 30, a 13 with param "5" makes it 35, and a later
         * 14 answers "35".
         */
        String name = "Living room dongle";
        int volume = 30;

        @Override
        public void onExecuseAction(DongleDevice d) {
            print("  dongle got command " + d.msgType + " " + Arrays.toString(d.params));
            switch (d.msgType) {
                case 27: name = d.params[0]; break;
                case 13: volume += Integer.parseInt(d.params[0]); break;
                case 28: d.out = new String[]{name}; break;
                case 39: d.out = new String[]{"home-wifi", "", "02:00:00:00:00:01", "3", "0"}; break;
                case 41: d.out = new String[]{"1"}; break;
                case 33: d.out = new String[]{"SN-0001", "uuid-1", "02:00:00:00:00:01", "127.0.0.1",
                        "box", "1.0.3", "1024", "8192"}; break;
                case 30: d.out = new String[]{"4"}; break;
                case 34: d.out = new String[]{"1", "1.0.4", "fixes"}; break;
                case 25: d.out = new String[]{"0"}; break;
                case 19: d.out = new String[]{"1.25"}; break;
                // Reports the current value, so it reflects every earlier command 13 on this
                // Dongle instance.
                case 14: d.out = new String[]{String.valueOf(volume)}; break;
                case 20: d.out = new String[]{"0"}; break;
                default: break;
            }
        }

        @Override
        public void onChangeServerPort(int port) {
            print("  dongle moved to port " + port);
        }
    }

    @Test
    public void dongleRemoteControl() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so PlayControl
        // can bind the same number.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        PlayControl dongle = new PlayControl();
        dongle.addControlListener(new Dongle());
        dongle.startControl(port);
        // A fixed delay that gives the dongle server time to listen before the client connects.
        Thread.sleep(300);

        // Ten callback methods below count down; bounds, progress, pause and resume do not. The
        // count of twelve can therefore only reach zero if some of them fire more than once.
        final CountDownLatch answers = new CountDownLatch(12);
        final CountDownLatch connected = new CountDownLatch(1);
        LelinkRemoteSDK sdk = LelinkRemoteSDK.getInstance();
        // The connection callback only opens this latch. Waiting on it keeps the requests below
        // from being sent before the link exists, and the test fails if it takes more than 5 s.
        sdk.setConnectionCallback(connected::countDown);
        sdk.start("127.0.0.1", port);
        if (!connected.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("no connection to the dongle on port " + port);
        }
        print("remote control connected to 127.0.0.1:" + port);
        // Registered before the requests that follow, so their answers have a listener to reach.
        sdk.registerSettingListener(new SettingListener() {
            public void deviceName(String name) { print("deviceName: " + name); answers.countDown(); }
            public void wifiName(String name) { print("wifiName: " + name); answers.countDown(); }
            public void resolutions(int index, String[] list) {
                // Indexes the list with the reported index, so an index outside the list throws
                // inside the callback.
                print("resolution: " + list[index]); answers.countDown(); }
            public void dongleInfo(DongleInfo i) {
                print("dongleInfo: sn=" + i.sn + " version=" + i.version + " ip=" + i.ip); answers.countDown(); }
            public void isNeedUpgrade(boolean needed) { print("needs upgrade: " + needed); answers.countDown(); }
            public void language(int index) { print("language: " + index); answers.countDown(); }
            public void bounds(int l, int t, int r, int b) { print("bounds: " + l + "," + t + "," + r + "," + b); }
        });
        sdk.setDeviceName("Kitchen dongle");
        sdk.addVolume(5);
        sdk.getSettingBaseInfo();
        sdk.getRemoteControllerBaseInfo(new RemoteControllerListener() {
            public void playProgress(int total, int position) { print("progress: " + position + "/" + total); }
            public void playPause() { print("paused"); }
            public void playResume() { print("resumed"); }
            public void playState(boolean playing) { print("playing: " + playing); answers.countDown(); }
            public void volume(int volume) { print("volume: " + volume); answers.countDown(); }
            public void playMultiple(int code) { print("rate code: " + code); answers.countDown(); }
            public void playModel(int model) { print("play mode: " + model); answers.countDown(); }
        });
        sdk.getVolume();
        sdk.getDeviceName();
        // Waits at most 10 s. The client and dongle are stopped before the check, so a failed run
        // still closes both ends.
        boolean all = answers.await(10, TimeUnit.SECONDS);
        sdk.stop();
        dongle.stopControl();
        if (!all) {
            throw new AssertionError(answers.getCount() + " answers missing");
        }
    }

    @Test
    public void setUpRefusedCheckAndBrowse() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        // All three roots point at the CloudStandIn root. They are assigned before
        // updateDynamicUrls is called, so that call works from the local root.
        CloudAPI.sAuthRoot = CloudAPI.sDeviceRoot = CloudAPI.sReportRoot = cloud.root();
        CloudAPI.updateDynamicUrls();
        LelinkServiceManagerImpl sdk = new LelinkServiceManagerImpl(RuntimeEnvironment.getApplication());
        final CountDownLatch answered = new CountDownLatch(1);
        // The AuthListener goes in under option 65540 before setLelinkSetting, whose check this
        // test waits on. Either callback, success or refusal, opens the latch.
        sdk.setOption(65540, new AuthListener() {
            public void onAuthSuccess(String tid, String token) { print("licence check passed"); answered.countDown(); }
            public void onAuthFailed(int code) { print("licence check refused: " + code); answered.countDown(); }
        });
        sdk.setLelinkSetting(new LelinkSetting("example-key", "example-secret"));
        // At most 200 rounds of 50 ms, about 10 s, idling the main looper so its posted callbacks
        // run. The loop ends early once either auth callback fires. No answer at all does not fail
        // the test.
        for (int i = 0; i < 200 && answered.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Nothing waits for onBrowse and the manager is released right after browse(1), so browse
        // results are only printed if they arrive, never asserted.
        sdk.setOnBrowseListener((code, infos) -> print("onBrowse: " + code + " " + infos));
        sdk.browse(1);
        sdk.release();
        cloud.close();
    }

    @Test
    public void qrCodeAndPinCode() throws Exception {
        LelinkServiceManagerImpl sdk = new LelinkServiceManagerImpl(RuntimeEnvironment.getApplication());
        IParceResultListener listener = (code, info) -> print("onParceResult: " + code + " " + info);
        // A well-formed lelink code carrying a URL-encoded name, an ip, port 52266 and airplay
        // port 7000 as query parameters. The next call passes a string that is not such a URL;
        // both results are only printed.
        sdk.addQRServiceInfo("lelink://qr/?u=example-tv&name=Example%20TV&ip=127.0.0.1&port=52266&airplay=7000", listener);
        sdk.addQRServiceInfo("not a receiver's code", listener);
        // Pin codes need a passed licence check: refused here.
        sdk.addPinCodeServiceInfo("123456", listener);
        sdk.release();
    }

    /**
     * Runs the main looper (its clock too) in 50-ms steps until latch opens, at most steps times.
     */
    static void pump(CountDownLatch latch, int steps) throws InterruptedException {
        for (int i = 0; i < steps && latch.getCount() > 0; i++) {
            ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * A listener of the given type printing each callback; a callback named in latches opens its latch.
     */
    static <T> T printer(Class<T> type, Map<String, CountDownLatch> latches) {
        // Every method of the proxy goes through this handler and returns null, which suits the
        // void callbacks used here.
        InvocationHandler printer = (proxy, method, args) -> {
            print(method.getName() + (args == null ? "" : ": " + Arrays.toString(args)));
            // A method not in the map counts down a throwaway latch, so it only prints. The same
            // map can be shared by several listener types.
            latches.getOrDefault(method.getName(), new CountDownLatch(1)).countDown();
            return null;
        };
        // Proxy.newProxyInstance needs type to be an interface; cast only checks the proxy against
        // it.
        return type.cast(Proxy.newProxyInstance(HpplayExample.class.getClassLoader(), new Class<?>[]{type}, printer));
    }

    /**
     * Connects to the receiver stand-in and pushes a video URL (a clip on a small HTTP server),
     * printing the listener's callbacks; the connect needs no licence check.
     */
    @Test
    public void pushVideoToReceiver() throws Exception {
        // Port 0 lets the OS pick a free loopback port, and backlog 0 means the system default.
        // The handler declares 4096 bytes and then writes exactly 4096 zero bytes, so the length
        // header matches the body.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        site.start();
        // An empty map gives the receiver no extra TXT entries, unlike the new Lelink test.
        ReceiverStandIn tv = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "TV", "tv-1", Map.of());
        // The service is built by hand rather than found by browse. Its airplay and lelinkport
        // extras carry the receiver's actual ports, so connect reaches its sockets.
        BrowserInfo found = new BrowserInfo(1, 1);
        found.setName("TV");
        found.setIp("127.0.0.1");
        found.setUid("tv-1");
        found.getExtras().put("airplay", String.valueOf(tv.getAirplayPort()));
        found.getExtras().put("lelinkport", String.valueOf(tv.getLelinkPort()));
        LelinkServiceInfo info = new LelinkServiceInfo(1, found);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch connected = new CountDownLatch(1);
        LelinkPlayerImpl player = new LelinkPlayerImpl(RuntimeEnvironment.getApplication());
        // Both listeners share this map: onConnect opens connected and onStart opens started.
        Map<String, CountDownLatch> latches = Map.of("onConnect", connected, "onStart", started);
        player.setConnectListener(printer(IConnectListener.class, latches));
        player.setPlayerListener(printer(ILelinkPlayerListener.class, latches));
        LelinkPlayerInfo video = new LelinkPlayerInfo();
        video.setType(102);
        video.setUrl("http://127.0.0.1:" + site.getAddress().getPort() + "/clip.mp4");
        video.setLelinkServiceInfo(info);
        // Data source and start follow only after onConnect, or after 200 pump steps if it never
        // comes. Only started is asserted at the end.
        player.connect(info);
        pump(connected, 200);
        player.setDataSource(video);
        player.start();
        pump(started, 200);
        // Runs the looper about 1 s more, so callbacks that follow onStart, and later those that
        // follow stop, print before the next step.
        pump(new CountDownLatch(1), 20);
        player.stop();
        pump(new CountDownLatch(1), 20);
        // Player, receiver and HTTP server are all shut down before the assertion, so a failing
        // run does not leave them open.
        player.release();
        tv.close();
        site.stop(0);
        if (started.getCount() > 0) {
            throw new AssertionError("the receiver never started the video");
        }
    }

    /**
     * A new Lelink receiver (TXT vv "2", htv "2": a screen code, then the Ed25519 handshake): a push
     * with no screen code, again with the receiver's code, a danmaku and a piece of relevant
     * information, printing every callback.
     */
    @Test
    public void pushToNewLelinkReceiverWithScreenCode() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/clip.mp4", e -> { e.sendResponseHeaders(200, 4096); e.getResponseBody().write(new byte[4096]); e.close(); });
        site.start();
        ReceiverStandIn tv = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "NewTV", "tv-2", Map.of("vv", "2", "htv", "2"));
        // Each supplier call makes a fresh Ed25519Handshake for uid "tv-2". Its function answers a
        // frame whose byte at index 4 is 1 with createReply, and any other with
        // createSwitchProtocol. Frames therefore need at least five bytes. The code "246810" given
        // here is the one set on the video later.
        new NewLelinkReceiverStandIn(tv, "2", "246810", () -> {
            Ed25519Handshake half = new Ed25519Handshake("tv-2");
            return f -> f[4] == 1 ? half.createReply(f, (byte) 1) : half.createSwitchProtocol(f, (byte) 2);
        });
        BrowserInfo found = new BrowserInfo(1, 1);
        found.setName("NewTV");
        found.setIp("127.0.0.1");
        // Unlike pushVideoToReceiver, the extras copy the receiver's vv and htv TXT values and
        // give only the lelink port, with no airplay port or uid.
        found.getExtras().putAll(Map.of("vv", "2", "htv", "2", "lelinkport", String.valueOf(tv.getLelinkPort())));
        LelinkServiceInfo info = new LelinkServiceInfo(1, found);
        // One latch per awaited callback, shared by all three printer listeners. onConnect and
        // onError are only waited on; onStart and onSendRelevantInfoResult are asserted at the
        // end.
        Map<String, CountDownLatch> heard = Map.of("onConnect", new CountDownLatch(1), "onError", new CountDownLatch(1),
                "onStart", new CountDownLatch(1), "onSendRelevantInfoResult", new CountDownLatch(1));
        LelinkPlayerImpl player = new LelinkPlayerImpl(RuntimeEnvironment.getApplication());
        player.setConnectListener(printer(IConnectListener.class, heard));
        player.setPlayerListener(printer(ILelinkPlayerListener.class, heard));
        player.setRelevantInfoListener(printer(IRelevantInfoListener.class, heard));
        player.connect(info);
        pump(heard.get("onConnect"), 200);
        LelinkPlayerInfo video = new LelinkPlayerInfo();
        video.setType(102);
        video.setUrl("http://127.0.0.1:" + site.getAddress().getPort() + "/clip.mp4");
        video.setLelinkServiceInfo(info);
        player.setDataSource(video);
        player.start();
        // The first start carries no screen code, so the test waits for onError, up to 200 steps,
        // before retrying.
        pump(heard.get("onError"), 200);
        // Option 65542 carries the receiver's code. The info is handed to the player again after
        // the option is set, and then started again.
        video.setOption(65542, "246810");
        player.setDataSource(video);
        player.start();
        pump(heard.get("onStart"), 200);
        // The danmaku has no latch, so its outcome is only printed. The relevant-info send waits
        // up to 100 steps for its result callback.
        player.sendDanmaku("hello from the phone");
        player.sendRelevantInfo(9, "volume-panel");
        pump(heard.get("onSendRelevantInfoResult"), 100);
        player.stop();
        pump(new CountDownLatch(1), 20);
        player.release();
        tv.close();
        site.stop(0);
        // The sum of both counts is above zero if either callback never fired.
        if (heard.get("onStart").getCount() + heard.get("onSendRelevantInfoResult").getCount() > 0) {
            throw new AssertionError("the new Lelink receiver never started the video or answered");
        }
    }

    /**
     * Connects to the DLNA renderer stand-in as DLNA browse describes it (browse itself needs a
     * passed licence check), pushes a video URL, pauses, resumes, sets the volume and stops,
     * printing the callbacks and the renderer's state.
     */
    @Test
    public void pushVideoToDlnaRenderer() throws Exception {
        DlnaRendererStandIn renderer = new DlnaRendererStandIn("Bedroom TV", "Acme", 60000);
        renderer.start();
        // Type 3 here, where the Lelink tests use 1. The extras give the renderer's description
        // URL twice: directly and as the LOCATION header of an SSDP-style answer. The manufacturer
        // matches the one passed to the renderer.
        BrowserInfo found = new BrowserInfo(3, 1);
        found.setName("Bedroom TV");
        found.setIp("127.0.0.1");
        found.getExtras().put("dlna_location", renderer.getLocation());
        found.getExtras().put("ssdp_packet_data", "HTTP/1.1 200 OK\r\nLOCATION: " + renderer.getLocation() + "\r\n\r\n");
        found.getExtras().put("manufacturer", "Acme");
        LelinkServiceInfo info = new LelinkServiceInfo(3, found);
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        LelinkPlayerImpl player = new LelinkPlayerImpl(RuntimeEnvironment.getApplication());
        Map<String, CountDownLatch> latches = Map.of("onConnect", connected, "onStart", started, "onPause", paused);
        player.setConnectListener(printer(IConnectListener.class, latches));
        player.setPlayerListener(printer(ILelinkPlayerListener.class, latches));
        LelinkPlayerInfo video = new LelinkPlayerInfo();
        video.setType(102);
        // No server listens at this URL in this test. Only the renderer's reported state and URI
        // are printed, not the download.
        video.setUrl("http://127.0.0.1/clip.mp4");
        video.setLelinkServiceInfo(info);
        player.connect(info);
        pump(connected, 200);
        player.setDataSource(video);
        player.start();
        pump(started, 200);
        // After onStart, runs the looper 2.5 s more (50 × 50 ms) so the renderer's state has
        // settled before it is printed.
        pump(new CountDownLatch(1), 50);
        print("renderer: " + renderer.getTransportState() + " " + renderer.getUri());
        // Only pause has a latch. Resume and setVolume(60) are followed by a fixed 1.5 s of
        // pumping before the position and volume are printed.
        player.pause();
        pump(paused, 100);
        player.resume();
        player.setVolume(60);
        pump(new CountDownLatch(1), 30);
        print("renderer: " + renderer.getTransportState() + " at " + renderer.getPositionMs() + " ms, volume " + renderer.getVolume());
        player.stop();
        pump(new CountDownLatch(1), 30);
        print("renderer: " + renderer.getTransportState());
        player.release();
        renderer.stop();
        // Only the start is asserted. Pause, resume, volume and stop results are printed but never
        // checked.
        if (started.getCount() > 0) {
            throw new AssertionError("the renderer never started the video");
        }
    }
}
