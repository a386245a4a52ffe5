/*
 * Sends one mirror to several MirrorReceiverStandIn receivers at once through the player's
 * options. Option 1048598 takes a JSON list of ip and port with a type. Pictures come either from
 * the app, as YUV buffers with timestamps through option 1048599, or from the screen through a
 * MediaProjection. setUp turns on the static mirror flag and records stop, error, connected,
 * failed and distribute callbacks as strings. tearDown resets the flag, releases the player and
 * closes every receiver made.
 */
package com.hpplay.sdk.source.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.RemoteException;

import com.hpplay.component.screencapture.AndroidStandIns;
import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.stubs.MirrorReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** One mirror distributed to several receivers through LelinkMirrorPlayer's options: app frames or the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorTest.ShadowScreenCodec.class)
public class DistributeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks come from several player threads, hence the copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Receivers made by receiver(), closed in tearDown after the player is released.
     */
    private final List<Closeable> open = new ArrayList<>();
    private LelinkPlayerImpl player;

    @Before
    public void setUp() {
        TestSupport.wifiOnLoopback();
        DeviceConfig.mirrorMode = true;
        player = new LelinkPlayerImpl(app);
        player.setPlayerListener(new IConferenceMirrorListener() {
            public void onStop() {
                events.add("stop");
            }

            public void onError(int what, int extra, String host) {
                events.add("error " + what + " " + extra + " " + host);
            }

            public void onConnectedDevs(List<?> devices) {
                events.add("connected " + devices);
            }

            public void onConnectFailedDevs(List<String> hosts) {
                events.add("failed " + hosts);
            }

            public void onDistributeDevs(List<?> devices) {
                events.add("distribute " + devices.size());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        DeviceConfig.mirrorMode = false;
        player.release();
        for (Closeable each : open) each.close();
    }

    @Test
    public void appFramesAndAudioGoToEveryReceiver() throws Exception {
        // The device's AVC encoder: each picture becomes a key frame carrying its bytes.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // The encoder's output is the start code 00 00 00 01, then 0x65, then the input. A
        // 100-byte picture therefore becomes the 101-byte nal built below, once the start code is
        // stripped.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(new byte[]{0, 0, 0, 1, 0x65}).put(in)));
        MirrorReceiverStandIn a = receiver("127.0.0.1");
        MirrorReceiverStandIn b = receiver("127.0.0.2");
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.3"))) {
            closed = socket.getLocalPort();
        }
        byte[] yuv = new byte[100];
        for (int i = 0; i < yuv.length; i++) yuv[i] = (byte) i;
        // The first list holds a and the unreachable 127.0.0.3.
        player.setOption(1048598, devices("127.0.0.1", a.getPort(), "127.0.0.3", closed), LelinkMirrorPlayer.TYPE_START);
        waitFor(() -> {
            // Pictures are fed inside the condition because the encoder only outputs what it is
            // given; a needs two key frames.
            player.setOption(1048599, ByteBuffer.wrap(yuv), 40L);
            return a.keyFrames.size() >= 2;
        });
        // b joins the running distribution; a, listed again, is a duplicate
        player.setOption(1048598, devices("127.0.0.2", b.getPort(), "127.0.0.1", a.getPort()), LelinkMirrorPlayer.TYPE_START);
        waitFor(() -> {
            player.setOption(1048599, ByteBuffer.wrap(yuv), 80L);
            // Option 1048595 sends an audio packet, and both receivers must count two.
            player.setOption(1048595, new byte[]{(byte) 0x80, 0x60, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4});
            return b.keyFrames.size() >= 2 && b.audioPackets.get() >= 2 && a.audioPackets.get() >= 2;
        });
        byte[] nal = new byte[101];
        nal[0] = 0x65;
        System.arraycopy(yuv, 0, nal, 1, yuv.length);
        for (MirrorReceiverStandIn tv : new MirrorReceiverStandIn[]{a, b}) {
            assertArrayEquals(nal, tv.keyFrames.get(tv.keyFrames.size() - 1));
            // Each receiver was asked GET /info once, so listing a a second time did not set it up
            // again.
            assertEquals(1, Collections.frequency(tv.requests, "GET /info"));
        }
        // The first start's receivers are reported from their own threads, in either order; b's join comes after.
        assertEquals(Set.of("error 211010 211011 127.0.0.3", "failed [127.0.0.3]", "connected [127.0.0.1]"),
                Set.copyOf(events.subList(0, 3)));
        assertTrue(events.indexOf("error 211010 211011 127.0.0.3") < events.indexOf("failed [127.0.0.3]"));
        // The duplicate a is reported as error 101 201, then b as connected.
        assertEquals(List.of("error 101 201 127.0.0.1", "connected [127.0.0.2]"), events.subList(3, 5));

        player.setOption(1048609);
        // Option 1048609 is set, then the player is paused; the six pictures fed while paused must
        // not reach a.
        player.pause();
        int frames = a.keyFrames.size();
        for (int i = 0; i < 6; i++) {
            player.setOption(1048599, ByteBuffer.wrap(yuv), 100L);
            Thread.sleep(50);
        }
        assertEquals(frames, a.keyFrames.size());
        player.resume();
        waitFor(() -> {
            player.setOption(1048599, ByteBuffer.wrap(yuv), 120L);
            // After resume, a receives new key frames again.
            return a.keyFrames.size() > frames;
        });
        player.stop();
        waitFor(() -> b.requests.contains("POST /teardown") && a.requests.contains("POST /teardown"));
        // After the join, the remaining events are distribute 2, one 211005 211033 error per
        // receiver on teardown, then stop.
        assertEquals(List.of("distribute 2", "error 211005 211033 127.0.0.1", "error 211005 211033 127.0.0.2", "stop"),
                events.subList(5, events.size()));
    }

    @Test
    public void screenIsDistributedThroughTheProjection() throws Exception {
        // The returned service is not kept; the call is made for its surface encoder.
        MirrorTest.mirrorService(app); // the surface encoder
        MirrorReceiverStandIn a = receiver("127.0.0.1");
        List<String> calls = new CopyOnWriteArrayList<>();
        MediaProjection projection = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, AndroidStandIns.projectionIntent(calls, new Object[1]));
        // Options 1048614 and 1048613 give the projection; the device list is sent as TYPE_UPDATE,
        // then option 1048597 is set before start.
        player.setOption(1048614, true);
        player.setOption(1048613, projection);
        player.setOption(1048598, devices("127.0.0.1", a.getPort()), LelinkMirrorPlayer.TYPE_UPDATE);
        player.setOption(1048597);
        player.start();
        waitFor(() -> {
            // Frames only flow once each virtual display reports running. Posting to the encoder's
            // surface then pushes one picture.
            displaysResumed(false);
            if (MirrorTest.ShadowScreenCodec.surface != null) MirrorTest.ShadowScreenCodec.surface.unlockCanvasAndPost(null);
            return a.configs.size() >= 1 && a.keyFrames.size() >= 1;
        });
        assertEquals("connected [127.0.0.1]", events.get(0));
        // The first key frame is MirrorTest.IDR without its leading 4 bytes.
        assertArrayEquals(java.util.Arrays.copyOfRange(MirrorTest.IDR, 4, MirrorTest.IDR.length), a.keyFrames.get(0));

        displaysResumed(true); // the display is paused, then resumed once: frames flow again
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume are handled on other threads; the wait lets them settle before the
        // frame count is taken.
        Thread.sleep(300);
        int frames = a.keyFrames.size();
        waitFor(() -> {
            MirrorTest.ShadowScreenCodec.surface.unlockCanvasAndPost(null);
            return a.keyFrames.size() > frames;
        });

        // The phone's address changes, then a start again: the receiver is set up anew, not dropped.
        player.setOption(1048598, "[{\"ip\":\"127.0.0.1\"}]", LelinkMirrorPlayer.TYPE_IP);
        player.start();
        int restartFrames = a.keyFrames.size();
        waitFor(() -> {
            displaysResumed(false);
            MirrorTest.ShadowScreenCodec.surface.unlockCanvasAndPost(null);
            return Collections.frequency(a.requests, "GET /info") == 2 && a.keyFrames.size() > restartFrames;
        });
    }

    /** The display system's part: every virtual display made is reported running (after a pause, when paused). */
    private static void displaysResumed(boolean paused) {
        // Robolectric's display-manager shadow keeps its virtual displays in the private fields
        // mDm and virtualDisplayIds, read here by reflection.
        Object displays = ReflectionHelpers.getField(Shadow.extract(DisplayManagerGlobal.getInstance()), "mDm");
        Map<IVirtualDisplayCallback, Integer> made = ReflectionHelpers.getField(displays, "virtualDisplayIds");
        for (IVirtualDisplayCallback callback : made.keySet()) {
            try {
                if (paused) callback.onPaused();
                callback.onResumed();
            } catch (RemoteException e) {
                // RemoteException is checked, so it is wrapped to fail the calling test.
                throw new IllegalStateException(e);
            }
        }
    }

    private MirrorReceiverStandIn receiver(String ip) throws Exception {
        MirrorReceiverStandIn tv = new MirrorReceiverStandIn(InetAddress.getByName(ip), 1280, 720, "TV " + ip);
        open.add(tv);
        return tv;
    }

    private static String devices(Object... ipsAndPorts) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < ipsAndPorts.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"ip\":\"").append(ipsAndPorts[i]).append("\",\"port\":\"")
                    .append(ipsAndPorts[i + 1]).append("\"}");
        }
        return json.append("]").toString();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 s and passes the events as the supplier.
        TestSupport.waitFor(condition, 20000, () -> events);
    }
}
