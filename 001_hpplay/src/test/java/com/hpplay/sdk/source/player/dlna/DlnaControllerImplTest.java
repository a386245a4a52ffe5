package com.hpplay.sdk.source.player.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.stubs.DlnaRendererStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DlnaControllerImplTest {
    private final DlnaRendererStandIn renderer = new DlnaRendererStandIn("Bedroom TV", "LEBO", 60000);
    private final DlnaControllerImpl controller = new DlnaControllerImpl("uid");
    private Device device;

    @Before
    public void setUp() throws Exception {
        renderer.start();
        // As DlnaPlayerControl.setup builds it from the browse extras.
        Node root = UPnP.getXMLParser().parse(new URL(renderer.getLocation()));
        device = new Device(root, root.getNode("device"));
        byte[] packet = ("HTTP/1.1 200 OK\r\nLOCATION: " + renderer.getLocation() + "\r\n\r\n").getBytes();
        device.setSSDPPacket(new SSDPPacket(packet, packet.length));
    }

    @After
    public void tearDown() {
        controller.release();
        renderer.stop();
    }

    @Test
    public void pushAndControlPlaybackOnTheRenderer() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        controller.addListener((uuid, seq, name, value) -> events.add(value));
        assertTrue(controller.isDeviceAvailable(device));
        assertTrue(events.poll(5, TimeUnit.SECONDS).contains("NO_MEDIA_PRESENT"));
        assertEquals(100, controller.getMaxVolume(device));

        String didl = "<DIDL-Lite><item><res>http://127.0.0.1/v.mp4</res></item></DIDL-Lite>";
        assertTrue(controller.playWithMetadata(device, "http://127.0.0.1/v.mp4?a=1&b=2", didl));
        assertEquals("http://127.0.0.1/v.mp4?a=1&b=2", renderer.getUri());
        assertEquals(didl, renderer.getMetadata());
        assertEquals("PLAYING", controller.getTransportState(device));
        assertTrue(events.poll(5, TimeUnit.SECONDS).contains("PLAYING"));

        assertTrue(controller.seekToTime(device, "00:00:30"));
        HashMap<String, Long> position = controller.getPositionInfo(device);
        assertEquals(60000L, (long) position.get("duration"));
        assertTrue(position.get("position") >= 30000 && position.get("position") < 32000);

        assertTrue(controller.pause(device));
        assertEquals("PAUSED_PLAYBACK", controller.getTransportState(device));
        assertTrue(events.poll(5, TimeUnit.SECONDS).contains("PAUSED_PLAYBACK"));
        assertTrue(controller.resume(device));
        assertEquals("PLAYING", renderer.getTransportState());

        assertTrue(controller.setVoice(device, 70));
        assertEquals(70, controller.getCurrentVolume(device));
        assertEquals("0", controller.getMute(device));

        assertTrue(controller.stop(device));
        assertEquals("STOPPED", controller.getTransportState(device));
        assertEquals(0L, (long) controller.getPositionInfo(device).get("position"));
    }

    @Test
    public void refusedOrUnansweredActionsReportFailure() {
        // Play without a URI is refused with a SOAP fault.
        assertFalse(controller.resume(device));
        assertEquals("NO_MEDIA_PRESENT", controller.getTransportState(device));
        // "0" is the handler's mark for no metadata.
        assertTrue(controller.playWithMetadata(device, "http://127.0.0.1/a.mp3", "0"));
        assertEquals("", renderer.getMetadata());

        renderer.stop();
        assertFalse(controller.pause(device));
        assertEquals(-1, controller.getCurrentVolume(device));
        assertNull(controller.getPositionInfo(device));
        assertNull(controller.getTransportState(device));
        assertFalse(controller.isDeviceAvailable(device));
    }
}
