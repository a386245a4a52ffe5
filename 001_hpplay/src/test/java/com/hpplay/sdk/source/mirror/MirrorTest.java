/*
 * Drives a screen mirror from LelinkPlayerImpl to a receiver on loopback, with MediaCodec shadowed
 * so that each drawing on the encoder's input surface becomes a frame the receiver can check. The
 * player is connected and started, and startService then plays the system's part by starting and
 * binding ScreenCastService. The tests look at the handshake requests, the SPS/PPS config, key
 * frames and audio packets the receiver records, and at the pause, resume and stop paths. A third
 * test stalls the receiver to check that the bitrate and frame size go down and then back up. The
 * shadow's static surface, picture and bitrates are shared between the test thread and the encoder
 * thread, and tearDown resets them.
 */
package com.hpplay.sdk.source.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.hpplay.component.screencapture.AndroidStandIns;
import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.sdk.source.util.DeviceConfig;
import com.hpplay.stubs.MirrorReceiverStandIn;
import com.hpplay.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MirrorTest.ShadowScreenCodec.class)
public class MirrorTest {
    /** The key frame a drawn picture becomes: IDR NAL header, then 200 bytes. */
    static final byte[] IDR = new byte[4 + 201];
    /**
     * The Robolectric application that the player, the service and the shadowed package manager
     * all share.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Player callbacks arrive on other threads while the test reads them, so the list is
     * copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Calls the projection from mirrorSource receives; stopping the mirror must record "stop".
     */
    private final List<String> projectionCalls = new CopyOnWriteArrayList<>();
    /**
     * The receiver on loopback that records requests, configs, key frames and audio packets. The
     * backlog test replaces it with a 1920x1080 one.
     */
    private MirrorReceiverStandIn tv;
    /**
     * Set up fresh for each test by mirrorService, and destroyed in tearDown.
     */
    private ServiceController<ScreenCastService> service;
    /**
     * Left null until a test builds a player, which is why tearDown checks it.
     */
    private LelinkPlayerImpl player;

    /** A device's AVC encoder: its input surface feeds the codec, its output format carries SPS and PPS. */
    @Implements(MediaCodec.class)
    public static class ShadowScreenCodec extends ShadowMediaCodec {
        /**
         * The most recent input surface. Each new encoder replaces it, so the tests always draw on
         * the live one. It is volatile because the encoder is created on another thread.
         */
        static volatile Surface surface;
        /**
         * The bytes each post queues into the codec. The backlog test swaps it, and tearDown
         * restores IDR.
         */
        static volatile byte[] picture = IDR;
        /**
         * Each bitrate the encoder is told to switch to, in order. It is static across tests, so
         * the backlog test clears it first.
         */
        static final List<Integer> bitrates = new CopyOnWriteArrayList<>();
        @RealObject MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // Each surface it returns is also kept in the static field so the test can draw on it.
            return surface = new Surface() {
                @Override public Canvas lockCanvas(Rect dirty) {
                    return new Canvas();
                }

                @Override public void unlockCanvasAndPost(Canvas canvas) {
                    // Waits zero time, so when no input buffer is free the picture is simply
                    // dropped.
                    int index = codec.dequeueInputBuffer(0);
                    if (index < 0) return;
                    codec.getInputBuffer(index).put(picture);
                    // The presentation time is in microseconds, as MediaCodec expects, taken from
                    // nanoTime / 1000.
                    codec.queueInputBuffer(index, 0, picture.length, System.nanoTime() / 1000, 0);
                }
            };
        }

        @Implementation
        protected void setParameters(Bundle params) {
            // Bundle.getInt yields 0 when the bundle has no bitrate key, so such a call would
            // record 0.
            bitrates.add(params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        }

        @Implementation
        protected MediaFormat getOutputFormat() {
            // Fixed at 1280x720 whatever size the encoder was configured with, so only the
            // receiver's frame size shows scaling.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, 0x11}));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
            return format;
        }
    }

    @Before
    public void setUp() throws Exception {
        tv = new MirrorReceiverStandIn(InetAddress.getLoopbackAddress(), 1280, 720, "StandInTV");
        service = mirrorService(app);
    }

    /** The encoder, the app's stored window permission and the system's side of the mirror service. */
    static ServiceController<ScreenCastService> mirrorService(Application app) {
        // Only bytes 3 and 4 are set in the header, so IDR starts 0,0,0,1,0x65. Bytes 5 to 204
        // hold (byte) i, which makes any shift or cut visible when compared.
        IDR[3] = 1;
        IDR[4] = 0x65;
        for (int i = 5; i < IDR.length; i++) IDR[i] = (byte) i;
        // Input and output buffers are 1 << 16 = 65536 bytes, and the codec copies its input to
        // its output. Each drawn picture therefore leaves the encoder unchanged, up to the 64 KiB
        // the backlog test sends.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // What the app stores once the user granted the window permission.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(LelinkMirrorPlayer.KEY_HAS_WINDOW_PERMISSION, true).commit();
        // The system's side of the service: created on start, bound with its LocalBinder.
        ServiceController<ScreenCastService> service = Robolectric.buildService(ScreenCastService.class).create();
        // After this, the player's bindService to ScreenCastService gets the binder of this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenCastService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    /** Runs the main looper until the mirror service is started, then starts it as the system would. */
    static void startService(Application app, ServiceController<ScreenCastService> service) {
        Intent started;
        long end = System.currentTimeMillis() + 5000;
        while ((started = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(ScreenCastService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        service.withIntent(started).startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        // mirrorMode is a static flag, so it must be reset or later tests would start in mirror
        // mode.
        DeviceConfig.mirrorMode = false;
        ShadowScreenCodec.picture = IDR;
        // The player is released before the service is destroyed and the receiver closed, so its
        // teardown still finds both.
        if (player != null) player.release();
        service.destroy();
        tv.close();
    }

    @Test
    public void mirrorModeSendsScreenAndAudioToTheReceiver() throws Exception {
        startInMirrorMode();
        startService(app, service);
        // The second startService inside mirrorRuns needs this pause and resume to cause another
        // service start.
        waitFor(() -> events.contains("start"));
        player.pause(); // and resumed before the encoder's delayed start
        player.resume();
        mirrorRuns();

        player.pause();
        // Audio packets counted 300 ms after the pause must not change over the next 300 ms,
        // showing that audio stopped and did not just slow down.
        Thread.sleep(300);
        int audio = tv.audioPackets.get();
        Thread.sleep(300);
        assertEquals(audio, tv.audioPackets.get());
        player.resume(); // a new encoder on a new display: the config again, frames and audio
        waitFor(() -> tv.audioPackets.get() > audio);
        // Lets the 3 s delayed encoder start run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int frames = tv.keyFrames.size();
        waitFor(() -> {
            ShadowScreenCodec.surface.unlockCanvasAndPost(null);
            // A second config and a new key frame prove the resumed session sent its header again
            // from a new encoder.
            return tv.configs.size() == 2 && tv.keyFrames.size() > frames;
        });
        Thread pauseResume = new Thread(() -> {
            player.pause();
            player.resume(); // at once, before the encoder's loop comes to its pause check
        });
        // Run on its own thread so that a resume which blocks fails the assertion after 5 s
        // instead of hanging the test.
        pauseResume.start();
        pauseResume.join(5000);
        assertFalse("resume() blocked", pauseResume.isAlive());

        // Robolectric would otherwise call onServiceDisconnected on unbind, which a device does
        // not.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        player.stop();
        waitFor(() -> events.contains("stop") && tv.requests.contains("POST /teardown"));
        assertTrue(projectionCalls.contains("stop"));
        player.start(); // mirrored again: the service is started and bound anew
        startService(app, service);
        waitFor(() -> Collections.frequency(tv.requests, "POST /record") == 2);
        // After the second start there is exactly one bound connection, so the earlier binding did
        // not remain next to the new one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void castPlayerMirrorsThroughTheMirrorManager() throws Exception {
        // The connection goes through this receiver's AirPlay and Lelink ports, while the mirror
        // itself still goes to tv through the raop port set by receiver().
        try (ReceiverStandIn lelink = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "TV", "uid-1", Map.of())) {
            LelinkServiceInfo info = receiver();
            BrowserInfo browserInfo = info.getBrowserInfos().get(1);
            browserInfo.getExtras().put("airplay", String.valueOf(lelink.getAirplayPort()));
            browserInfo.getExtras().put("lelinkport", String.valueOf(lelink.getLelinkPort()));
            player = new LelinkPlayerImpl(app);
            // mirrorMode stays false here, so the mirror must start from the player's data source
            // alone.
            player.setConnectListener(TestSupport.connectEvents(events));
            player.setPlayerListener(TestSupport.playerEvents(events));
            player.connect(info);
            waitFor(() -> events.contains("connect 1"));
            LelinkPlayerInfo source = mirrorSource();
            source.setLelinkServiceInfo(info);
            player.setDataSource(source);
            player.start();
            mirrorRuns();

            player.stop();
            waitFor(() -> tv.requests.contains("POST /teardown"));
        }
    }

    @Test
    public void sendBacklogLowersThenRaisesBitrateAndSize() throws Exception {
        tv.close();
        tv = new MirrorReceiverStandIn(InetAddress.getLoopbackAddress(), 1920, 1080, "StandInTV");
        ShadowScreenCodec.bitrates.clear();
        startInMirrorMode();
        mirrorRuns();
        // The 1920x1080 receiver gets a 592x1080 frame at resolution level 2.
        assertArrayEquals(new float[]{592, 1080}, tv.getFrameSize(), 0);

        // 1 << 16 bytes fills the whole 65536-byte codec buffer. Its header byte differs from
        // IDR's, so these frames are not counted as key frames.
        byte[] big = new byte[1 << 16];
        big[3] = 1;
        big[4] = 0x41;
        ShadowScreenCodec.picture = big;
        tv.stalled = true; // the receiver stops reading: the send queue backs up past 30 frames and blocks the encoder
        // 200 posts, 1 ms apart, are more than the receiver's stalled socket and the 30-frame
        // queue can take.
        for (int i = 0; i < 200; i++, Thread.sleep(1)) ShadowScreenCodec.surface.unlockCanvasAndPost(null);
        ShadowScreenCodec.picture = IDR;
        // 6.5 s rather than 6 s, so the drain happens after the 6 s mark.
        Thread.sleep(6500);
        tv.stalled = false; // drained over 6 s after the block: the lowest bitrate, and the size down a step
        waitFor(() -> ShadowScreenCodec.bitrates.size() == 1);
        // The lowest bitrate is 10 * 1024 = 10240.
        assertEquals(10 * 1024, (int) ShadowScreenCodec.bitrates.get(0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a new display, its encoder 3 s later
        waitFor(() -> {
            ShadowScreenCodec.surface.unlockCanvasAndPost(null);
            return tv.configs.size() == 2 && tv.getFrameSize()[1] == 720;
        });
        // One size step down takes the frame from 592x1080 to 400x720.
        assertArrayEquals(new float[]{400, 720}, tv.getFrameSize(), 0);

        // 1500 frames sent without a backlog: each drawn once the last reached the receiver (or 20 ms passed)
        for (long end = System.currentTimeMillis() + 15000; ShadowScreenCodec.bitrates.size() < 2
                && System.currentTimeMillis() < end; ) {
            int received = tv.keyFrames.size();
            ShadowScreenCodec.surface.unlockCanvasAndPost(null);
            // Waits at most 20 ms for that frame to show up, so the sending never backs up.
            for (long next = System.currentTimeMillis() + 20; tv.keyFrames.size() == received
                    && System.currentTimeMillis() < next; ) Thread.sleep(1);
        }
        // Exactly two changes: down to 10240, then up to 50 * 1024 = 51200. No change was
        // requested in between.
        assertEquals(Arrays.asList(10 * 1024, 50 * 1024), ShadowScreenCodec.bitrates);
    }

    /** The service starts (as the system would), the session's handshake, video and audio reach the receiver. */
    private void mirrorRuns() throws Exception {
        startService(app, service);
        waitFor(() -> events.contains("start"));
        // Only the first four requests are compared, since feedback and other requests follow in
        // no fixed order.
        assertEquals(Arrays.asList("GET /info", "POST /mirror-setup video", "POST /mirror-setup audio", "POST /record"),
                new ArrayList<>(tv.requests).subList(0, 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the encoder starts 3 s after the display
        waitFor(() -> {
            ShadowScreenCodec.surface.unlockCanvasAndPost(null); // the virtual display draws
            return tv.keyFrames.size() >= 2 && tv.audioPackets.get() >= 3;
        });
        // The expected bytes hold the csd-0 and csd-1 payloads from getOutputFormat without their
        // 0,0,0,1 prefixes, each after a two-byte length of 5 and 4.
        assertArrayEquals(new byte[]{1, 0x42, (byte) 0xc0, 0x1f, -1, -31, 0, 5, 0x67, 0x42, (byte) 0xc0, 0x1f, 0x11, 1, 0, 4,
                0x68, (byte) 0xce, 0x3c, (byte) 0x80}, tv.configs.get(0));
        // The first key frame reaches the receiver as IDR without its four-byte start code.
        assertArrayEquals(Arrays.copyOfRange(IDR, 4, IDR.length), tv.keyFrames.get(0));
        assertTrue(tv.requests.contains("POST /feedback"));
    }

    /** In mirror mode, a player connected to the receiver starts mirroring the screen. */
    private void startInMirrorMode() {
        // Without a connect listener, tests that use this wait for the player's "start" event
        // instead.
        DeviceConfig.mirrorMode = true;
        player = new LelinkPlayerImpl(app);
        player.setPlayerListener(TestSupport.playerEvents(events));
        player.connect(receiver());
        player.setDataSource(mirrorSource());
        player.start();
    }

    private LelinkServiceInfo receiver() {
        BrowserInfo browserInfo = new BrowserInfo(1, 1);
        browserInfo.setName("TV");
        browserInfo.setIp("127.0.0.1");
        browserInfo.setUid("uid-1");
        browserInfo.getExtras().put("raop", String.valueOf(tv.getPort()));
        return new LelinkServiceInfo(1, browserInfo);
    }

    private LelinkPlayerInfo mirrorSource() {
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        // Type 2 with a projection intent selects screen mirroring. The projection records its
        // calls in projectionCalls.
        info.setType(2);
        info.setIntent(AndroidStandIns.projectionIntent(projectionCalls, new Object[1]));
        info.setResolutionLevel(2);
        info.setBitRateLevel(5);
        info.setMirrorAudioEnable(true);
        return info;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 15 s. On failure it prints the events, requests and counts the receiver has
        // seen.
        TestSupport.waitFor(condition, 15000, () -> events + " " + tv.requests + " configs " + tv.configs.size()
                + " key frames " + tv.keyFrames.size() + " audio " + tv.audioPackets);
    }
}
