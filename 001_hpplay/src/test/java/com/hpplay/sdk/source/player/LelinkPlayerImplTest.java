/*
 * Runs LelinkPlayerImpl against a Lelink/AirPlay receiver on loopback whose ports go into a browse
 * entry. The connect and player events, recorded as strings by TestSupport, drive each step. The
 * tests cover playing local files the player serves over HTTP, pause, resume and disconnect, how
 * feedback misses are treated, and password challenges for video and photos. They also cover photo
 * control and screenshots. setUp makes Wi-Fi look like loopback before anything connects, and
 * tearDown releases the player before closing the receiver.
 */
package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.PhotoControInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LelinkPlayerImplTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ReceiverStandIn tv;
    private LelinkServiceInfo info;
    private LelinkPlayerImpl player;

    @Before
    public void setUp() throws Exception {
        // Needed before the player exists, so the local HTTP address it serves files from is
        // loopback.
        TestSupport.wifiOnLoopback();
        tv = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "TV", "uid-1", Map.of());
        // The receiver as browsing (or its QR code) describes it.
        BrowserInfo browserInfo = new BrowserInfo(1, 1);
        browserInfo.setName("TV");
        browserInfo.setIp("127.0.0.1");
        browserInfo.setUid("uid-1");
        browserInfo.getExtras().put("airplay", String.valueOf(tv.getAirplayPort()));
        browserInfo.getExtras().put("lelinkport", String.valueOf(tv.getLelinkPort()));
        info = new LelinkServiceInfo(1, browserInfo);
        player = new LelinkPlayerImpl(context());
        player.setConnectListener(TestSupport.connectEvents(events));
        player.setPlayerListener(TestSupport.playerEvents(events));
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        tv.close();
    }

    @Test
    public void connectPushLocalVideoControlAndLoseTheReceiver() throws Exception {
        player.connect(info);
        waitFor(() -> events.contains("connect 1"));
        // getConnectLelinkServiceInfos holds exactly the info just connected.
        assertEquals(List.of(info), player.getConnectLelinkServiceInfos());

        File audio = File.createTempFile("tune", ".mp3");
        Files.write(audio.toPath(), new byte[3000]);
        // Type 101 pushes a local audio file. The receiver fetches all 3000 bytes from the
        // player's own HTTP server.
        player.setDataSource(item(101, audio.getPath()));
        player.start();
        waitFor(() -> events.contains("start") && events.contains("position 120 1"));
        assertEquals(3000, tv.getFetchedBytes());
        assertTrue(tv.getPlayedUrl().startsWith("http://127.0.0.1:"));

        // A video while the audio plays, with no stop between: the receiver loads it, and it starts.
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[5000]);
        // The second start must work without a stop, and its 5000 bytes replace the 3000 in the
        // receiver's count.
        player.setDataSource(item(102, video.getPath()));
        player.start();
        waitFor(() -> events.stream().filter("start"::equals).count() == 2);
        assertEquals(5000, tv.getFetchedBytes());

        player.pause();
        waitFor(() -> events.contains("pause"));
        player.resume();
        waitFor(() -> tv.isPlaying());
        TestSupport.seekVolumeCompleteAndStop(player, tv, events);
        assertTrue(tv.requests.contains("POST /lelink-feedback"));
        assertTrue(tv.requests.contains("POST /heartbeat"));
        assertTrue(events.stream().noneMatch(event -> event.startsWith("error")));

        // disConnect returns true and empties the connected list. The connect that follows must
        // fire "connect 1" again.
        assertTrue(player.disConnect(info));
        assertEquals(List.of(), player.getConnectLelinkServiceInfos());
        player.connect(info);
        waitFor(() -> events.stream().filter("connect 1"::equals).count() == 2);
        tv.close();
        // Two missed feedbacks, 10 s and 5 s apart.
        waitFor(() -> events.contains("disconnect 212000 212001"));
    }

    @Test
    public void aFeedbackMissedNowAndThenKeepsTheConnection() throws Exception {
        // Feedbacks 1 s after the connect, 5 s after a miss, 10 s after an answer: 21 s in all.
        tv.refuseFeedbacks(1, 3);
        player.connect(info);
        // Up to 60 s for four feedbacks, leaving room for the 21 s sequence.
        TestSupport.waitFor(() -> feedbacks() == 4 || events.contains("disconnect 212000 212001"), 60000,
                () -> events);
        assertFalse(events.contains("disconnect 212000 212001"));
    }

    private long feedbacks() {
        return tv.requests.stream().filter("POST /lelink-feedback"::equals).count();
    }

    @Test
    public void passwordOptionAnswersTheReceiversChallenge() throws Exception {
        tv.setPassword("1234");
        player.connect(info);
        waitFor(() -> events.contains("connect 1"));
        LelinkPlayerInfo video = item(102, null);
        video.setUrl("http://127.0.0.1:1/none.mp4");
        player.setDataSource(video);
        player.start();
        // Without the password, start() fails with error 210010 211026.
        waitFor(() -> events.contains("error 210010 211026"));
        // Option 65542 carries the password as a string. The same item is then set and started
        // again.
        video.setOption(65542, "1234");
        player.setDataSource(video);
        player.start();
        waitFor(() -> tv.getPlayedUrl() != null);

        File picture = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8x8 JPEG, just enough for the photo push to carry a real image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LelinkPlayerInfo photo = item(103, picture.getPath());
        events.clear();
        player.setDataSource(photo);
        player.start();
        waitFor(() -> events.contains("error 210010 211026"));
        photo.setOption(65542, "1234");
        player.setDataSource(photo);
        player.start();
        waitFor(() -> events.contains("start"));

        // The receiver's photo control text must hold the last argument, 90, as its angle.
        player.setOption(1048612, new PhotoControInfo(1, 800, 600, 400, 300, 10, 20, 90));
        waitFor(() -> tv.getPhotoControl() != null);
        assertTrue(tv.getPhotoControl().contains("angle: 90"));

        File shot = File.createTempFile("shot", ".jpg");
        LelinkPlayerInfo screenshot = item(103, null);
        // Type 103 with no local path but option 1048601 asks for a screenshot written to that
        // file. Event "info 300002 300003" follows, and the file must equal the receiver's photo.
        screenshot.setOption(1048601, shot.getPath());
        player.setDataSource(screenshot);
        player.start();
        waitFor(() -> events.contains("info 300002 300003"));
        assertArrayEquals(tv.getPhoto(), Files.readAllBytes(shot.toPath()));
    }

    private LelinkPlayerInfo item(int type, String localPath) {
        LelinkPlayerInfo item = new LelinkPlayerInfo();
        item.setType(type);
        item.setLocalPath(localPath);
        // Each item names the connected receiver, so the player pushes to that connection.
        item.setLelinkServiceInfo(info);
        return item;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 s, and prints the events if the condition never holds.
        TestSupport.waitFor(condition, 20000, () -> events);
    }
}
