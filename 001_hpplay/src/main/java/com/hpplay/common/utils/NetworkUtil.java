/*
 * Reads network state through the system services: the kind of the active connection mapped to
 * NetworkType, and the last Wi-Fi scan results. Both methods catch failures, such as a missing
 * service or a permission error, and return a fallback instead of throwing.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtil {

    public enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET, NETWORK_NO, NETWORK_UNKNOWN
    }

    /**
     * The kind of the active network, NETWORK_NO when there is none.
     */
    public static NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // An active network that reports itself unavailable counts as no network.
            if (info == null || !info.isAvailable()) {
                return NetworkType.NETWORK_NO;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkType.NETWORK_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return NetworkType.NETWORK_MOBILE;
                case ConnectivityManager.TYPE_ETHERNET:
                    return NetworkType.NETWORK_ETHERNET;
                // Other transport types, for example Bluetooth or VPN, map to NETWORK_UNKNOWN.
                default:
                    return NetworkType.NETWORK_UNKNOWN;
            }
        } catch (Exception e) {
            // An exception here gives NETWORK_UNKNOWN rather than NETWORK_NO, so callers cannot
            // tell a failed check from an unusual network.
            return NetworkType.NETWORK_UNKNOWN;
        }
    }

    /**
     * The last Wi-Fi scan, empty when it can't be read.
     */
    public static List<ScanResult> getWifiScanResults(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifi == null ? null : wifi.getScanResults();
            if (results != null) {
                return results;
            }
        } catch (Exception e) {
            LeLog.w("NetworkUtil", e);
        }
        // A new empty list is returned when the service is missing, the results are null or the
        // call throws.
        return new ArrayList<ScanResult>();
    }
}
