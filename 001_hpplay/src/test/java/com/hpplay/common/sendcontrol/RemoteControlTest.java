/*
 * Runs LelinkRemoteSDK and ScreenshotsControl against a PlayControl on a loopback port. The test's
 * listener answers each request from the answers map and the picture field, and queues the request
 * as "type:[params]" in commands. Tests wait on commands for what the dongle received and on their
 * own queues for what the SDK's listeners reported. Other tests act as the peer themselves,
 * through a ServerSocket or a raw Socket, and write frames byte by byte. Frames are a four-byte
 * big-endian total length, then a type byte, then the payload.
 */
package com.hpplay.common.sendcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hpplay.common.palycontrol.ControlListener;
import com.hpplay.common.palycontrol.DongleDevice;
import com.hpplay.common.palycontrol.PlayControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * LelinkRemoteSDK and ScreenshotsControl against a real PlayControl on loopback; the test's
 * ControlListener plays the dongle.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * Canned replies keyed by request type. The listener copies the entry for the request's type
     * into device.out, so a type with no entry gets null.
     */
    private final Map<Integer, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Every request the dongle executed, in arrival order. waitFor consumes entries from it as it
     * searches.
     */
    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * Image bytes handed back for screenshot requests. It is volatile so that a value set on the
     * test thread is seen by the listener's thread.
     */
    private volatile byte[] picture;
    private PlayControl dongle;
    private int port;

    @Before
    public void startDongle() throws Exception {
        // The socket on port 0 is opened and closed only to learn a free port number for
        // startControl.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        dongle = new PlayControl();
        dongle.addControlListener(new ControlListener() {
            @Override
            public void onExecuseAction(DongleDevice device) {
                commands.add(device.msgType + ":" + Arrays.toString(device.params));
                device.out = answers.get(device.msgType);
                device.picData = picture;
            }

            @Override
            public void onChangeServerPort(int p) {
            }
        });
        dongle.startControl(port);
        // Polls every 20 ms for up to 5 s until a connection succeeds, so the tests run only once
        // the dongle is listening.
        long end = System.currentTimeMillis() + 5000;
        while (!canConnect() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private boolean canConnect() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // All it sends before closing is a four-byte zero length; only whether the connection
            // succeeds counts.
            new DataOutputStream(s.getOutputStream()).writeInt(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @After
    public void stop() {
        // Both clients are reached through getInstance, so they are stopped here to leave no open
        // connection for the next test.
        LelinkRemoteSDK.getInstance().stop();
        ScreenshotsControl.getInstance().stop();
        dongle.stopControl();
    }

    @Test
    public void remoteControlAsksSettingsAndPlayState() throws Exception {
        // The values in the expected set below come from these replies. For example, "600" and
        // "42" give "progress 600/42", and "SN1" with "4096" give "info SN1 4096".
        answers.put(28, new String[]{"Living room"});
        answers.put(39, new String[]{"home-wifi", "secret", "00:11:22:33:44:55", "3", "0"});
        answers.put(41, new String[]{"1"});
        answers.put(33, new String[]{"SN1", "UU1", "MAC1", "127.0.0.1", "D1", "2.0", "512", "4096"});
        answers.put(30, new String[]{"4"});
        answers.put(34, new String[]{"1", "2.1", "fixes"});
        answers.put(25, new String[]{"0"});
        answers.put(19, new String[]{"1.5"});
        answers.put(14, new String[]{"30"});
        answers.put(20, new String[]{"2"});
        answers.put(24, new String[]{"600", "42"});
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        final CountDownLatch connected = new CountDownLatch(1);
        LelinkRemoteSDK sdk = LelinkRemoteSDK.getInstance();
        // The test waits on this latch, for up to 5 s, before it sends any request or registers a
        // listener.
        sdk.setConnectionCallback(connected::countDown);
        sdk.start("127.0.0.1", port);
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        sdk.registerSettingListener(new SettingListener() {
            public void deviceName(String name) { got.add("name " + name); }
            public void wifiName(String name) { got.add("wifi " + name); }
            public void resolutions(int index, String[] parms) { got.add("resolution " + parms[index]); }
            public void dongleInfo(DongleInfo info) { got.add("info " + info.sn + " " + info.flash); }
            public void isNeedUpgrade(boolean isNeeded) { got.add("upgrade " + isNeeded); }
            public void language(int index) { got.add("language " + index); }
            public void bounds(int l, int t, int r, int b) { got.add("bounds"); }
        });
        // Both batches of requests go out back to back. The replies are matched as a set below, so
        // their order does not matter.
        sdk.getSettingBaseInfo();
        sdk.getRemoteControllerBaseInfo(recorder(got));
        sdk.setDeviceName("Kitchen");
        // The empty password and empty third field must still reach the dongle as six parameters,
        // empty ones included.
        sdk.setNetWork("guest", "", "", "3", "0", 0);
        // Thirteen copies of the 10-character "user-name." make a 130-character field, longer than
        // the 127 bytes named in the assertion below.
        String longField = String.join("", java.util.Collections.nCopies(13, "user-name."));
        sdk.setNetWork("office", "", longField, "3", "0", 0);
        sdk.fastForward(15);
        java.util.Set<String> want = new java.util.HashSet<>(Arrays.asList("name Living room",
                "wifi home-wifi", "language 1", "info SN1 4096", "resolution 720p_60hz",
                "upgrade true", "playing true", "rate 4", "volume 30", "model 2", "progress 600/42"));
        long end = System.currentTimeMillis() + 10000;
        // Drains got for up to 10 s, removing each expected string. Extra or repeated callbacks
        // are ignored; only missing ones fail the test.
        while (!want.isEmpty() && System.currentTimeMillis() < end) {
            String s = got.poll(200, TimeUnit.MILLISECONDS);
            if (s != null) {
                want.remove(s);
            }
        }
        assertEquals("callbacks not received", "[]", want.toString());
        assertTrue(waitFor("27:[Kitchen]"));
        assertTrue("empty password", waitFor("38:[guest, , , 3, 0, 0]"));
        assertTrue("field over 127 bytes", waitFor("38:[office, , " + longField + ", 3, 0, 0]"));
        assertTrue(waitFor("8:[15]"));
    }

    private boolean waitFor(String command) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String s;
        // Consumes commands until the wanted one appears, so any earlier commands are thrown away.
        // The wait shrinks each turn, and a null poll after 5 s in total means failure.
        while ((s = commands.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (s.equals(command)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void remoteControlReadsSplitFramesAfterAStartAgain() throws Exception {
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        RemoteControllerListener listener = recorder(got);
        LelinkRemoteSDK sdk = LelinkRemoteSDK.getInstance();
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(5000);
            for (int round = 0; round < 2; round++) {
                // The second start() replaces a connection whose reader waits in read.
                CountDownLatch connected = new CountDownLatch(1);
                sdk.setConnectionCallback(connected::countDown);
                sdk.start("127.0.0.1", server.getLocalPort());
                Socket peer = server.accept();
                peer.setSoTimeout(5000);
                assertTrue(connected.await(5, TimeUnit.SECONDS));
                sdk.registerRemoteControllerListener(listener);
                sdk.getVolume();
                // A getVolume request must be exactly five bytes: a length of 5, then the type
                // byte 14.
                byte[] request = new byte[5];
                new DataInputStream(peer.getInputStream()).readFully(request);
                assertEquals(14, request[4]);
                // A progress frame (600, 42) in two TCP segments, then a volume frame.
                OutputStream out = peer.getOutputStream();
                // The length 13 is 4 length bytes, 1 type byte and two 4-byte ints. The first int,
                // bytes 0,0,2,88, is 2*256+88 = 600, and this write cuts it after its third byte.
                out.write(new byte[]{0, 0, 0, 13, 76, 0, 0, 2});
                out.flush();
                // The pause makes the two writes likely to arrive as separate reads, so the reader
                // must wait for the rest of the frame.
                Thread.sleep(200);
                // The 88 and the int 42 finish the first frame, and a 6-byte frame carrying the
                // single value 30 follows it.
                out.write(new byte[]{88, 0, 0, 0, 42, 0, 0, 0, 6, 69, 30});
                out.flush();
                assertEquals("round " + round, "progress 600/42", got.poll(5, TimeUnit.SECONDS));
                assertEquals("round " + round, "volume 30", got.poll(5, TimeUnit.SECONDS));
            }
        }
    }

    /** A remote-control listener that records each callback in got. */
    private static RemoteControllerListener recorder(final LinkedBlockingQueue<String> got) {
        return new RemoteControllerListener() {
            public void playProgress(int total, int position) { got.add("progress " + total + "/" + position); }
            public void playPause() { got.add("pause"); }
            public void playResume() { got.add("resume"); }
            public void playState(boolean state) { got.add("playing " + state); }
            public void volume(int volume) { got.add("volume " + volume); }
            public void playMultiple(int multiple) { got.add("rate " + multiple); }
            public void playModel(int model) { got.add("model " + model); }
        };
    }

    @Test
    public void screenshotsGetEachImageAndReconnect() throws Exception {
        // Type 26 answers with two zeros, and the image itself comes from the picture field.
        answers.put(26, new String[]{"0", "0"});
        ScreenshotsControl shots = ScreenshotsControl.getInstance();
        shots.start("127.0.0.1", port);
        for (int round = 0; round < 3; round++) {
            if (round == 2) {
                // A request while disconnected reconnects to the address given to start().
                shots.stop();
                shots.screenshots(img -> { });
            }
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for the control's socket field to be connected before it asks for an
            // image.
            while ((shots.socket == null || !shots.socket.isConnected()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The images grow from 1500 to 3500 bytes and are filled with 1, 2 and 3 in turn, so a
            // stale image from an earlier round fails the comparison.
            byte[] image = new byte[1500 + round * 1000];
            Arrays.fill(image, (byte) (round + 1));
            picture = image;
            final LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
            shots.screenshots(got::add);
            assertArrayEquals("round " + round, image, got.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void wifiReplyAnnouncesItsOwnLength() {
        // Builds a reply to type 39 with send type 85, with no socket involved. byteArrayToInt of
        // the frame must equal the frame's length.
        DongleDevice device = new DongleDevice(39);
        device.sendType = 85;
        device.out = new String[]{"home", "pw", "02:00:00:00:00:01", "3", "0"};
        byte[] frame = dongle.jointSendData(device);
        assertEquals(frame.length, PlayControl.byteArrayToInt(frame));
    }

    @Test
    public void muteKeepsItsValueWhileRateIsConverted() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Two 6-byte frames follow: type 15 with byte 1 and type 18 with byte 1. The first is
            // reported as 1, while the same byte under type 18 is reported as 0.75.
            out.write(new byte[]{0, 0, 0, 6, 15, 1, 0, 0, 0, 6, 18, 1});
            out.flush();
            assertTrue(waitFor("15:[1]"));
            assertTrue(waitFor("18:[0.75]"));
        }
    }

    @Test
    public void dongleReadsSplitFramesAndEndsBrokenConnections() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // A name in two TCP segments.
            out.write(new byte[]{0, 0, 0, 12, 27, 'K', 'i'});
            out.flush();
            Thread.sleep(200);
            out.write("tchen".getBytes());
            out.flush();
            assertTrue(waitFor("27:[Kitchen]"));
            // A frame too short for its type and length ends the connection.
            out.write(new byte[]{0, 0, 0, 3, 27});
            out.flush();
            s.setSoTimeout(5000);
            // A read returning -1 means the dongle closed its side of the connection.
            assertEquals(-1, s.getInputStream().read());
        }
        // A connection reset by the peer is closed and dropped.
        Socket reset = new Socket("127.0.0.1", port);
        reset.getOutputStream().write(new byte[]{0, 0, 0, 6, 15, 1});
        assertTrue(waitFor("15:[1]"));
        // Lingering with a time of 0 makes close send a TCP reset instead of a normal close.
        reset.setSoLinger(true, 0);
        reset.close();
        long end = System.currentTimeMillis() + 5000;
        // dongle.mSockets must become empty within 5 s, showing that the reset connection was
        // dropped along with the earlier ones.
        while (!dongle.mSockets.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(dongle.mSockets.isEmpty());
    }
}
