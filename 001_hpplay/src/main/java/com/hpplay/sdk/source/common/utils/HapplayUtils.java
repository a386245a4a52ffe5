package com.hpplay.sdk.source.common.utils;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HapplayUtils {
    /**
     * Receiver package name to its maker, for manufacture mode.
     */
    public static final Map<String, String> mfMap = new ConcurrentHashMap<String, String>();

    /**
     * The running app.
     */
    public static Context getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Manufacture mode: nothing in the SDK names the receivers' makers, so the table stays as the
     * app fills it.
     */
    public static void initManufacture(Context context) {
    }

    /**
     * The local addresses to browse on: the phone's Wi-Fi address ("0.0.0.0" while not connected).
     */
    public static int getHostCount() {
        return getApplication() == null ? 0 : 1;
    }

    public static String getIpStr(int index) {
        WifiManager wifi = (WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * Whether the alive check already holds the receiver that info describes: same link type, ip
     * and port, and the same uid (or name when either has no uid).
     */
    public static boolean isContainsNewInfo(BrowserInfo old, BrowserInfo info) {
        if (old == null || info == null || old.getType() != info.getType()
                || !TextUtils.equals(old.getIp(), info.getIp()) || old.getPort() != info.getPort()) {
            return false;
        }
        if (!TextUtils.isEmpty(old.getUid()) && !TextUtils.isEmpty(info.getUid())) {
            return old.getUid().equals(info.getUid());
        }
        return TextUtils.equals(old.getName(), info.getName());
    }

    public static String getMac() {
        return DeviceUtil.getMac(getApplication());
    }

    /**
     * The MD5 of text as 32 lower-case hex digits.
     */
    public static String md5Digest(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The digits of text in order ("lebo-5.0.1" gives "501"); "" for null.
     */
    public static String getNumsInString(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /**
     * The MD5 of what the stream holds, as 32 lower-case hex digits ("" when it cannot be read).
     */
    public static String getStreamMD5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return getStreamMD5(in);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * An HTTP Digest Authorization value (RFC 2617 without qop) for the receiver's challenge.
     */
    public static String makeAuthorization(String user, String realm, String nonce, String password, String method,
                                           String uri) {
        String ha1 = md5Digest(user + ":" + realm + ":" + password);
        String ha2 = md5Digest(method + ":" + uri);
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
                + uri + "\", response=\"" + md5Digest(ha1 + ":" + nonce + ":" + ha2) + "\"";
    }

    /**
     * The map as a URL-encoded form, "a=1&b=2".
     */
    public static String getMapParams(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // UTF-8 is always there
        }
        return builder.toString();
    }

    /**
     * value as 4 bytes, little-endian: the length field of the spacial channel's frames.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The little-endian int in the first 4 bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * The body of an HTTP message: what follows the blank line that ends its head (the whole
     * data when there is none).
     */
    public static byte[] removeHeader(byte[] data) {
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                byte[] body = new byte[data.length - i - 4];
                System.arraycopy(data, i + 4, body, 0, body.length);
                return body;
            }
        }
        return data;
    }
}
