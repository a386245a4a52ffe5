/*
 * XORs a string's UTF-8 bytes with a repeating UTF-8 key and decodes the result as UTF-8; an empty
 * key returns the input unchanged.
 */
package com.hpplay.sdk.source.util;

import android.text.TextUtils;

import java.nio.charset.Charset;

public class XorCipher {

    private static final Charset charset = Charset.forName("utf-8");

    public static String xor(String str, String encryptionKey) {
        if (TextUtils.isEmpty(encryptionKey)) {
            return str;
        }
        byte[] decodeBytes = xorBytes(str.getBytes(XorCipher.charset), encryptionKey.getBytes(XorCipher.charset));
        return new String(decodeBytes, XorCipher.charset);
    }

    public static String xorText(String str, String encryptionKey) {
        return xor(str, encryptionKey);
    }

    // XORs the data in place with the repeated key
    private static byte[] xorBytes(byte[] data, byte[] key) {
        byte[] out = data;
        // The key restarts on each pass, e.g. a 2-byte key over 5 bytes applies k0,k1,k0,k1,k0;
        // the break stops mid-key at the data's end.
        for (int i = 0, iMax = data.length; i < iMax; ) {
            for (byte b : key) {
                out[i] = (byte) (data[i] ^ b);
                i++;
                if (i >= iMax) break;
            }
        }
        return out;
    }
}
