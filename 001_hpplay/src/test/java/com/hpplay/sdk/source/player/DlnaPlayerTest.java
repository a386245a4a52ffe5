/*
 * Checks DLNA playback through LelinkPlayerImpl against a renderer on loopback that serves its
 * description, control and eventing. connectAndPush describes the renderer as DLNA browsing would,
 * connects, pushes a URL item and starts it. Each listener callback is recorded as a string
 * through one dynamic proxy, and the tests wait on those strings. The renderer's manufacturer
 * decides the path: "Acme" has its end found by state queries, while "LEBO" reports its end by
 * GENA events.
 */
package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.TestSupport;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.stubs.DlnaRendererStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerTest {
    /**
     * The renderer's URI and metadata are compared to this exact text.
     */
    private static final String URL = "http://127.0.0.1:1/clip.mp4";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DlnaRendererStandIn renderer;
    private LelinkPlayerImpl player;

    @After
    public void tearDown() {
        player.release();
        renderer.stop();
    }

    @Test
    public void connectPushAndControlARenderer() throws Exception {
        LelinkPlayerInfo item = connectAndPush("Acme", 60000);
        // A first argument of 60 is the 60000 ms clip in seconds, so this waits for the duration
        // to be known, not just for playback to start.
        waitFor(() -> events.contains("onStart") && events.stream().anyMatch(e -> e.startsWith("onPositionUpdate 60 ")));
        assertEquals("PLAYING", renderer.getTransportState());
        assertEquals(URL, renderer.getUri());
        assertTrue(renderer.getMetadata(), renderer.getMetadata().contains("<upnp:class>object.item.videoItem<") && renderer.getMetadata().contains(">" + URL + "</res>"));

        player.pause();
        waitFor(() -> events.contains("onPause"));
        player.resume();
        // The second onStart comes from the resume.
        waitFor(() -> events.stream().filter("onStart"::equals).count() == 2);
        player.setVolume(50);
        waitFor(() -> renderer.getVolume() == 50);
        // Steps of 10 from the volume read at connect (30), within the range queried (100).
        player.addVolume();
        player.addVolume();
        player.subVolume();
        // 30 + 10 + 10 − 10 = 40, so the steps count from the volume read at connect; counting
        // from the 50 just set would give 60.
        waitFor(() -> renderer.getVolume() == 40);
        // Stopped within 5 s of its end: completed.
        player.seekTo(57);
        waitFor(() -> events.contains("onCompletion"));

        // The same item is pushed again after its completion, and the renderer must play once
        // more.
        player.setDataSource(item);
        player.start();
        waitFor(() -> "PLAYING".equals(renderer.getTransportState()));
        // Cleared so onStop can only come from this stop.
        events.clear();
        player.stop();
        waitFor(() -> events.contains("onStop"));
        assertEquals("STOPPED", renderer.getTransportState());
    }

    @Test
    public void leboRendererReportsItsStateByEvents() throws Exception {
        connectAndPush("LEBO", 60000);
        waitFor(() -> events.contains("onStart") && events.stream().anyMatch(e -> e.startsWith("onPositionUpdate 60 ")));
        // Exactly one GENA subscription for the LEBO renderer.
        assertEquals(1, renderer.getSubscriberCount());
        // Only positions are polled: the end comes as a GENA event.
        player.seekTo(58);
        waitFor(() -> events.contains("onCompletion"));
    }

    @Test
    public void aClipEndingWithinTheFirstSecondsIsStillReported() throws Exception {
        // The clip has ended within the first 3 s after start(), while STOPPED still reads as not
        // started yet: the state queries go on and see the end.
        connectAndPush("Acme", 1200);
        waitFor(() -> events.contains("onCompletion"));
    }

    private LelinkPlayerInfo connectAndPush(String manufacturer, long durationMs) throws Exception {
        renderer = new DlnaRendererStandIn("TV", manufacturer, durationMs);
        renderer.start();
        // The renderer as DLNA browse describes it.
        BrowserInfo browserInfo = new BrowserInfo(3, 1);
        browserInfo.setName("TV");
        browserInfo.setIp("127.0.0.1");
        browserInfo.getExtras().put("dlna_location", renderer.getLocation());
        // A minimal SSDP response whose LOCATION header matches the dlna_location extra.
        browserInfo.getExtras().put("ssdp_packet_data", "HTTP/1.1 200 OK\r\nLOCATION: " + renderer.getLocation() + "\r\n\r\n");
        browserInfo.getExtras().put("manufacturer", manufacturer);
        LelinkServiceInfo info = new LelinkServiceInfo(3, browserInfo);
        player = new LelinkPlayerImpl(RuntimeEnvironment.getApplication());
        // Each callback as "onName arg ...".
        InvocationHandler recorder = (proxy, method, args) -> {
            StringBuilder event = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                event.append(' ').append(arg instanceof LelinkServiceInfo ? "info" : arg);
            }
            events.add(event.toString());
            return null;
        };
        // One handler records both listeners, so connect and player events share one ordered list.
        player.setConnectListener((IConnectListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IConnectListener.class}, recorder));
        player.setPlayerListener((ILelinkPlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ILelinkPlayerListener.class}, recorder));
        player.connect(info);
        waitFor(() -> events.contains("onConnect info 3"));
        LelinkPlayerInfo item = new LelinkPlayerInfo();
        // Type 102 pushes the URL as a video.
        item.setType(102);
        item.setUrl(URL);
        item.setLelinkServiceInfo(info);
        player.setDataSource(item);
        player.start();
        return item;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 s, and prints the events if the condition never holds.
        TestSupport.waitFor(condition, 20000, () -> events);
    }
}
