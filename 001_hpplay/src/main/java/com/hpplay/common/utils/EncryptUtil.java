package com.hpplay.common.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex and the hashes built on them for the device ids.
 */
public class EncryptUtil {
    private static final String TAG = "EncryptUtil";

    /**
     * 32 hex digits of the MD5 of the UTF-8 bytes, or "" on error.
     */
    public static String md5EncryData(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return "";
        }
    }

    /**
     * The middle 16 hex digits (8 to 23) of md5EncryData, or "" on error.
     */
    public static String md5EncryData16(String data) {
        String md5 = md5EncryData(data);
        return md5.length() == 32 ? md5.substring(8, 24) : "";
    }

    /**
     * MD5 of the file's contents, or null when it cannot be read.
     */
    public static String getMd5ByFile(String path) {
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            LeLog.w(TAG, "getMd5ByFile failed " + path);
            return null;
        }
    }

    /**
     * 32-bit FNV-1a over the string's chars.
     */
    public static int fnvHash(String data) {
        int hash = 0x811c9dc5;
        for (int i = 0; i < data.length(); i++) {
            hash ^= data.charAt(i);
            hash *= 0x01000193;
        }
        return hash;
    }

    /**
     * Reads 16 hex digits as an unsigned 64-bit value (so the top digit sets the sign), or -1
     * when they are not hex.
     */
    public static long parseMd5L16ToLong(String md5L16) {
        try {
            return Long.parseUnsignedLong(md5L16, 16);
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return -1;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
