package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmakuPropertyBean;
import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.protocol.encrypt.Ed25519Handshake;
import com.hpplay.stubs.NewLelinkReceiverStandIn;
import com.hpplay.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * LelinkPlayerImpl against a new Lelink receiver (vv "2"): the connection kinds by "htv", the plist
 * push and controls, and the pass-through channel.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLelinkPlayerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ReceiverStandIn> tvs = new CopyOnWriteArrayList<>();
    private ReceiverStandIn tv;
    private NewLelinkReceiverStandIn side;
    private LelinkPlayerImpl player;

    @Before
    public void setUp() {
        TestSupport.wifiOnLoopback();
        player = new LelinkPlayerImpl(context());
        player.setConnectListener(TestSupport.connectEvents(events));
        player.setRelevantInfoListener((type, result) -> events.add("relevant " + type + " " + result));
        player.setPlayerListener(TestSupport.playerEvents(events));
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        for (ReceiverStandIn each : tvs) {
            each.close();
        }
    }

    @Test
    public void pushAndControlOverAPlainConnection() throws Exception {
        LelinkServiceInfo info = connect("0", null, null);
        LelinkPlayerInfo item = video(info, null);
        item.setMediaAsset(new MediaAssetBean());
        player.setDataSource(item);
        player.start();
        waitFor(() -> events.containsAll(List.of("loading", "start", "position 120 1")));
        assertTrue(tv.getPlayedUrl().startsWith("http://127.0.0.1:"));
        waitFor(() -> side.infos.size() == 2);
        assertTrue(side.infos.get(0).contains("\"type\":1") && side.infos.get(1).contains("\"type\":2"));
        player.pause();
        waitFor(() -> events.contains("pause"));
        player.resume();
        waitFor(() -> tv.isPlaying() && events.stream().filter("start"::equals).count() == 2);
        TestSupport.seekVolumeCompleteAndStop(player, tv, events);
    }

    @Test
    public void screenCodeConnectionNeedsTheReceiversCode() throws Exception {
        LelinkServiceInfo info = connect("2", "123456", handshake(false));
        player.setDataSource(video(info, null));
        player.start();
        waitFor(() -> events.contains("error 210010 211026"));
        player.setDataSource(video(info, "123456"));
        player.start();
        waitFor(() -> events.contains("start"));
        assertTrue(tv.requests.containsAll(List.of("POST /reverse", "POST /play")));
    }

    @Test
    public void passThroughCarriesDanmakuAndRelevantInfo() throws Exception {
        connect("0", null, null);
        assertTrue(player.isSupportDanmuku());
        player.sendDanmaku("hello");
        player.sendDanmakuProperty(new DanmakuPropertyBean());
        player.sendRelevantInfo(9, "volume-panel");
        waitFor(() -> events.contains("relevant 9 {\"type\":9,\"status\":200}"));
        waitFor(() -> side.infos.size() == 3);
        assertTrue(side.infos.get(0).contains("\"type\":6") && side.infos.get(0).contains("hello"));
        assertTrue(side.infos.get(1).contains("\"type\":5"));
    }

    @Test
    public void receiverSignatureThatFailsGives211027() throws Exception {
        LelinkServiceInfo info = connect("1", null, handshake(true));
        player.setDataSource(video(info, null));
        player.start();
        waitFor(() -> events.contains("error 210010 211027"));
    }

    /**
     * The receiver half of Ed25519Handshake; tampered spoils its signature.
     */
    private static Supplier<Function<byte[], byte[]>> handshake(boolean tampered) {
        return () -> {
            Ed25519Handshake tv = new Ed25519Handshake("tv");
            return frame -> {
                if (frame[4] != 1) {
                    return tv.createSwitchProtocol(frame, (byte) 2);
                }
                byte[] reply = tv.createReply(frame, (byte) 1);
                reply[60] ^= tampered ? 1 : 0;
                return reply;
            };
        };
    }

    private LelinkServiceInfo connect(String htv, String code, Supplier<Function<byte[], byte[]>> handshake)
            throws Exception {
        tv = new ReceiverStandIn(InetAddress.getLoopbackAddress(), "TV", "uid-7", Map.of("vv", "2", "htv", htv));
        tvs.add(tv);
        side = new NewLelinkReceiverStandIn(tv, htv, code, handshake);
        BrowserInfo browserInfo = new BrowserInfo(1, 1);
        browserInfo.setName("TV");
        browserInfo.setIp("127.0.0.1");
        browserInfo.setUid("uid-7");
        browserInfo.getExtras().putAll(Map.of("vv", "2", "htv", htv, "lelinkport", String.valueOf(tv.getLelinkPort())));
        LelinkServiceInfo info = new LelinkServiceInfo(1, browserInfo);
        player.connect(info);
        waitFor(() -> events.contains("connect 5"));
        return info;
    }

    private static LelinkPlayerInfo video(LelinkServiceInfo info, String screenCode) throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[3000]);
        LelinkPlayerInfo item = new LelinkPlayerInfo();
        item.setType(102);
        item.setLocalPath(video.getPath());
        item.setLelinkServiceInfo(info);
        if (screenCode != null) {
            item.setOption(65542, screenCode);
        }
        return item;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(condition, 20000, () -> events);
    }
}
