/*
 * Builds and checks the framed messages of a handshake signed with Ed25519. Each frame is a 5-byte
 * header (a length, then a type byte) followed by a body. The initiator calls createHello, then
 * verifyAndRespond on the peer's answer. The responder calls createReply, which stores the peer's
 * key and signature in publicKey and signature, then createSwitchProtocol, which checks against
 * them. These calls share the key fields, so each pair must run in that order on one instance.
 */
package com.hpplay.sdk.source.protocol.encrypt;

import android.text.TextUtils;

import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

public class Ed25519Handshake extends BaseProtocol {
    private static final String PAYLOAD_PREFIX = "lebo";
    byte[] publicKey = new byte[32];
    byte[] signature = new byte[64];
    byte[] expandedKey = new byte[64];
    byte[] seed = new byte[32];
    byte[] remoteSignature = new byte[64];
    byte[] remoteExpandedKey = new byte[64];
    byte[] remotePublicKey = new byte[32];
    byte[] remoteSeed = new byte[32];
    byte[] receivedMessage = new byte[64];
    /**
     * A zero-filled 64-byte buffer; createHello writes "lebo" and then the session UID into it,
     * and verifyAndRespond sends it unchanged.
     */
    byte[] payload = new byte[64];

    public Ed25519Handshake(String selfId) {
        super(selfId);
    }

    public byte[] createHello() {
        // Generates a fresh key pair into expandedKey and publicKey; verifyAndRespond later checks
        // the peer's signature over this publicKey.
        ED25519Encrypt.publicKeyGen(expandedKey, publicKey, seed);
        byte[] messageHead = PAYLOAD_PREFIX.getBytes();
        System.arraycopy(messageHead, 0, payload, 0, messageHead.length);
        if (!TextUtils.isEmpty(Session.getInstance().getUID())) {
            byte[] uuid = Session.getInstance().getUID().getBytes();
            // The UID must fit in the 60 bytes left after the prefix, or arraycopy throws.
            System.arraycopy(uuid, 0, payload, messageHead.length, uuid.length);
        }
        boolean ret = ED25519Encrypt.sign(publicKey, expandedKey, payload, signature);
        if (ret) {
            // A 32-byte key, a 64-byte signature and the 5-byte header give 101.
            int len = publicKey.length + signature.length + 5;
            byte[] header = new byte[5];
            byte[] lengthBytes = HapplayUtils.intToBytes(len);
            System.arraycopy(lengthBytes, 0, header, 0, lengthBytes.length);
            header[4] = 0x01;
            byte[] body = concat(publicKey, signature);
            return concat(header, body);
        } else {
            return null;
        }
    }

    public byte[] verifyAndRespond(byte[] negotiation) {
        // The peer's key sits at offset 5 with its signature right after it, so the frame needs at
        // least 101 bytes.
        System.arraycopy(negotiation, 5, remotePublicKey, 0, remotePublicKey.length);
        System.arraycopy(negotiation, 5 + remotePublicKey.length, remoteSignature, 0, remoteSignature.length);
        boolean signResult = ED25519Encrypt.verify(remotePublicKey, concat(publicKey, publicKey), remoteSignature);
        if (signResult) {
            int len = payload.length + 5;
            byte[] header = new byte[5];
            // The length is written low byte first: 64 + 5 = 69 gives 69, 0, 0, 0.
            header[0] = (byte) (len & 0xFF);
            header[1] = (byte) ((len >> 8) & 0xFF);
            header[2] = (byte) ((len >> 16) & 0xFF);
            header[3] = (byte) ((len >> 24) & 0xFF);
            header[4] = 0x02;
            return concat(header, payload);
        } else {
            return null;
        }
    }

    public boolean isSwitchProtocol(byte[] negotiation) {
        byte[] switchData = new byte[negotiation.length - 5];
        System.arraycopy(negotiation, 5, switchData, 0, switchData.length);
        if (switchData != null) {
            return new String(switchData).equals(SWITCH_PROTOCOL);
        } else {
            return false;
        }
    }

    private static final String SWITCH_PROTOCOL = "switch_protocol";
    public byte[] createReply(byte[] negotiation, byte state) {
        // Overwrites this instance's publicKey and signature with the peer's values;
        // createSwitchProtocol verifies against them.
        System.arraycopy(negotiation, 5, publicKey, 0, publicKey.length);
        System.arraycopy(negotiation, 5 + publicKey.length, signature, 0, signature.length);

        ED25519Encrypt.publicKeyGen(remoteExpandedKey, remotePublicKey, remoteSeed);
        // Signs the peer's key repeated twice, which is the message verifyAndRespond checks on the
        // initiator's side.
        boolean signResult = ED25519Encrypt.sign(remotePublicKey, remoteExpandedKey, concat(publicKey, publicKey), remoteSignature);
        if (signResult) {
            int len = remotePublicKey.length + remoteSignature.length + 5;
            byte[] header = new byte[5];
            byte[] lengthBytes = HapplayUtils.intToBytes(len);
            System.arraycopy(lengthBytes, 0, header, 0, lengthBytes.length);
            header[4] = state;
            byte[] body = concat(remotePublicKey, remoteSignature);
            return concat(header, body);
        } else {
            return null;
        }
    }

    public byte[] createSwitchProtocol(byte[] negotiation, byte state) {
        // Takes exactly 64 bytes after the header as the signed message.
        System.arraycopy(negotiation, 5, receivedMessage, 0, receivedMessage.length);
        boolean signResult = ED25519Encrypt.verify(publicKey, receivedMessage, signature);
        if (signResult) {
            // The body is the 15 bytes of "switch_protocol", so the length is 20.
            int len = SWITCH_PROTOCOL.getBytes().length + 5;
            byte[] header = new byte[5];
            byte[] lengthBytes = HapplayUtils.intToBytes(len);
            System.arraycopy(lengthBytes, 0, header, 0, lengthBytes.length);
            header[4] = state;
            byte[] body = SWITCH_PROTOCOL.getBytes();
            return concat(header, body);
        } else {
            return null;
        }
    }
}
