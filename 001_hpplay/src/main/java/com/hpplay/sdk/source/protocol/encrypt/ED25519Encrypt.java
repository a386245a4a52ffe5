package com.hpplay.sdk.source.protocol.encrypt;

import com.hpplay.sdk.source.util.Logger;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Ed25519 signatures (RFC 8032) on plain byte arrays. A private key is the 64 bytes seed followed
 * by public key; a public key is 32 bytes, a signature 64.
 */
public class ED25519Encrypt {
    private static final String TAG = "ED25519Encrypt";

    /**
     * Derives the key pair of seed: privateKey gets seed and public key, publicKey the public key.
     */
    public static void publicKeyGen(byte[] privateKey, byte[] publicKey, byte[] seed) {
        Ed25519.generatePublicKey(seed, 0, publicKey, 0);
        System.arraycopy(seed, 0, privateKey, 0, Ed25519.SECRET_KEY_SIZE);
        System.arraycopy(publicKey, 0, privateKey, Ed25519.SECRET_KEY_SIZE, Ed25519.PUBLIC_KEY_SIZE);
    }

    /**
     * Signs message into signature; false when the keys can't sign.
     */
    public static boolean sign(byte[] publicKey, byte[] privateKey, byte[] message, byte[] signature) {
        try {
            Ed25519.sign(privateKey, 0, publicKey, 0, message, 0, message.length, signature, 0);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            return Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}
