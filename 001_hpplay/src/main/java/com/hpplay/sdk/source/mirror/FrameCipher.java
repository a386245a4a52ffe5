package com.hpplay.sdk.source.mirror;

import com.hpplay.sdk.source.util.Logger;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the payload of key frames sent to mirror receivers: AES-128 on whole 16-byte blocks
 * (ECB, no padding) with one key made for this process, which each mirror session hands the
 * receiver in its video setup (getKey()).
 */
public class FrameCipher {
    private static final String TAG = "FrameCipher";
    private static final byte[] KEY = new byte[16];
    private static Cipher cipher;

    static {
        new SecureRandom().nextBytes(KEY);
    }

    public static byte[] getKey() {
        return KEY.clone();
    }

    /**
     * len is a multiple of 16; in and out may be the same array.
     */
    public static synchronized void update(byte[] in, int inOff, int len, byte[] out, int outOff) {
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            }
            cipher.doFinal(in, inOff, len, out, outOff);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
