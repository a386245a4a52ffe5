package com.hpplay.sdk.source.protocol.spacial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.protocol.encrypt.Ed25519Handshake;
import com.hpplay.stubs.SpacialReceiverStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpacialChannelTest {
    private final CountDownLatch starts = new CountDownLatch(1);
    private final CountDownLatch exits = new CountDownLatch(1);
    private SpacialChannelManager manager;
    private int port;

    @Before
    public void setUp() throws Exception {
        manager = new SpacialChannelManager(new AudioStateListener() {
            @Override
            public void onStartEncoder() {
                starts.countDown();
            }

            @Override
            public void onAudioEncoderExit() {
                exits.countDown();
            }
        });
        port = manager.start(0);
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    private void assertDropped(SpacialReceiverStandIn receiver) throws Exception {
        assertNull(receiver.readFrame());
        assertTrue(exits.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && !manager.channels.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, manager.channels.size());
    }

    @Test
    public void receiverCompletesTheHandshakeThenGetsRtpAudio() throws Exception {
        Ed25519Handshake client = new Ed25519Handshake("");
        byte[] hello = client.createHello();
        try (SpacialReceiverStandIn receiver = new SpacialReceiverStandIn("127.0.0.1", port)) {
            receiver.send(Arrays.copyOf(hello, 2)); // the header comes in two pieces
            Thread.sleep(200);
            assertTrue(receiver.handshake(Arrays.copyOfRange(hello, 2, hello.length), client::verifyAndRespond, client::isSwitchProtocol));
            assertTrue(starts.await(5, TimeUnit.SECONDS));
            byte[] packet = receiver.readFrame();
            assertTrue(packet.length > 16);
            assertEquals(0x80, packet[4] & 0xff);
            assertEquals(96, packet[5]);
        }
        assertTrue(exits.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void tamperedSignatureIsRefusedAndTheHandlerDropped() throws Exception {
        Ed25519Handshake client = new Ed25519Handshake("");
        byte[] hello = client.createHello();
        hello[60] ^= 1;
        try (SpacialReceiverStandIn receiver = new SpacialReceiverStandIn("127.0.0.1", port)) {
            assertFalse(receiver.handshake(hello, client::verifyAndRespond, client::isSwitchProtocol));
            assertDropped(receiver);
        }
    }

    @Test
    public void unknownFrameTypeClosesTheConnection() throws Exception {
        try (SpacialReceiverStandIn receiver = new SpacialReceiverStandIn("127.0.0.1", port)) {
            receiver.send(new byte[]{8, 0, 0, 0, 3, 1, 2, 3});
            assertDropped(receiver);
        }
    }

    @Test
    public void receiverLeavingInsideAFrameEndsTheHandler() throws Exception {
        SpacialReceiverStandIn receiver = new SpacialReceiverStandIn("127.0.0.1", port);
        receiver.send(new byte[]{8, 0, 0, 0, 1, 1});
        receiver.close();
        assertTrue(exits.await(5, TimeUnit.SECONDS));
    }
}
