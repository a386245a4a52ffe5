package com.hpplay.sdk.source.protocol.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ed25519HandshakeTest {

    @Test
    public void bothHalvesAgreeAndATamperedSignatureIsRefused() {
        Ed25519Handshake receiver = new Ed25519Handshake("");
        Ed25519Handshake phone = new Ed25519Handshake("");
        byte[] hello = receiver.createHello();
        assertEquals(101, hello[0]);
        assertEquals(1, hello[4]);
        byte[] reply = phone.createReply(hello, (byte) 1);
        byte[] signed = receiver.verifyAndRespond(reply);
        assertEquals(69, signed[0]);
        assertEquals(2, signed[4]);
        byte[] switchFrame = phone.createSwitchProtocol(signed, (byte) 2);
        assertTrue(receiver.isSwitchProtocol(switchFrame));

        // the phone's signature altered on the way: the receiver sends nothing back
        reply[100] ^= 1;
        assertNull(receiver.verifyAndRespond(reply));
        // the receiver's hello signature altered: the phone answers it but refuses the switch
        hello = receiver.createHello();
        hello[50] ^= 1;
        Ed25519Handshake other = new Ed25519Handshake("");
        assertNotNull(other.createReply(hello, (byte) 1));
        assertNull(other.createSwitchProtocol(signed, (byte) 2));
    }
}
