/*
 * Collects device identifiers and applies a layered fallback to each one: root status, IMEI, OAID,
 * Android ID, MAC and IP addresses, system properties and CPU info. A MAC lookup goes from
 * getMac(Context) to getOriginalMac, which tries the in-memory sMAC, then the value stored in
 * Preference, then the MAC of the active network, then wlan0, then eth0. Each per-interface read
 * goes through getMac(String), which reads the sysfs address file and falls back to enumerating
 * NetworkInterface. The static fields sMAC, sIEMI, sOAID and sPermissionId are process-wide caches
 * or overrides filled by the setters. Real MACs and permission ids are also written back to
 * Preference, so later calls skip the hardware reads.
 */
package com.hpplay.common.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /**
     * In-memory MAC cache, which setMac can also overwrite. Any non-empty value here
     * short-circuits getOriginalMac.
     */
    private static String sMAC = "";
    /**
     * IMEI override; when it is non-empty, getIMEI and getAndroidDeviceID return it instead of
     * asking TelephonyManager.
     */
    private static String sIEMI = "";
    /**
     * The only source for getOAID; it stays "" until setOAID is called.
     */
    private static String sOAID = "";
    /**
     * In-memory copy of the permission device id; clearPermissionDidCach resets it.
     */
    private static String sPermissionId = "";

    /**
     * Placeholder returned by getMacAddr when no usable hardware address is found. Callers treat
     * it as "no real MAC" and never persist it.
     */
    public static final String FAKE_MAC = "02:00:00:00:00:00";
    /**
     * All-zero address that is treated as invalid; getMacAddr skips any interface that reports it.
     */
    public static final String INVALID_MAC = "00:00:00:00:00:00";

    /**
     * Selectors for getPermissionDid: DEFAULT and WIFI read wlan0, ETHERNET reads eth0, and CPUID
     * and OPTION yield "".
     */
    public static final int DID_TYPE_DEFAULT = 0;
    public static final int DID_TYPE_WIFI = 1;
    public static final int DID_TYPE_ETHERNET = 2;
    public static final int DID_TYPE_CPUID = 3;
    public static final int DID_TYPE_OPTION = 4;

    /**
     * 设备是否root
     *
     * @return true已root
     */
    public static boolean isDeviceRooted() {
        String su = "su";
        String locations[] = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};
        for (String location : locations) {
            if (new File(location + su).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取IMEI
     *
     * @param context
     * @return
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The early return needs both conditions: if tm is null but an override is set, the
            // next line returns sIEMI without touching tm.
            if (null == tm && TextUtils.isEmpty(sIEMI)) {
                return null;
            }
            return TextUtils.isEmpty(sIEMI) ? tm.getDeviceId() : sIEMI;
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return null;
    }

    public static void setIMEI(String imei) {
        DeviceUtil.sIEMI = imei;
    }

    public static void setOAID(String oaid) {
        DeviceUtil.sOAID = oaid;
    }

    /**
     * 获取OAID
     *
     * @param context
     * @return
     */
    public static String getOAID(Context context) {
        return sOAID;
    }

    /**
     * 获取androidID
     *
     * @param context 应用环境
     * @return androidID
     */
    public static String getAndroidID(Context context) {
        String id = "";
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LeLog.w(TAG, "getAndroidID Settings.Secure can not get androidID");
            try {
                id = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            } catch (Exception e1) {
                LeLog.w(TAG, "getAndroidID Settings.System can not get androidID");
                id = "";
            }
        }
        return id;
    }

    /**
     * 取得Android机器设备ID
     *
     * @param context
     *            Content getContent()
     * @return String deviceId
     */
    public static String getAndroidDeviceID(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) (context.getApplicationContext()).getSystemService
                    (Context.TELEPHONY_SERVICE);
            deviceId = TextUtils.isEmpty(sIEMI) ? tm.getDeviceId() : sIEMI;

        } catch (Exception e) {
            LeLog.w(TAG, "getAndroidDeviceID telephonyManager can not get androidID");
            deviceId = sIEMI;
        }
        return deviceId;
    }

    /**
     * 获取AndroidSerial
     *
     * @return AndroidSerial
     */
    public static String getAndroidSerial() {
        String serial = "";
        try {
            // Both Exception and Error are caught, so this method returns "" instead of
            // propagating either.
            serial = Build.SERIAL;
        } catch (Exception e) {
            LeLog.w(TAG, "getAndroidSerial Build can not get androidSerial");
        } catch (Error error) {
            LeLog.w(TAG, "getAndroidSerial Build can not get androidSerial");
        }
        return serial;
    }

    /**
     * 通过网络接口名读取硬件Mac地址
     */
    private static String getMacAddr(String address) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // 下一步筛选操作
                if (!address.equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                // 如果无mac则返回伪mac
                if (null == macBytes) {
                    return FAKE_MAC;
                }
                // 转成16进制mac操作
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // With %02X, a negative byte is printed as its unsigned value, so byte -86
                    // becomes "AA"; each byte gets a trailing colon that is stripped below.
                    res1.append(String.format("%02X:", b));
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String mac = res1.toString();
                // 结果判断操作，无效mac则继续查找
                if (!INVALID_MAC.equalsIgnoreCase(mac)) {
                    return mac;
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, "getMacAddr failure");
        }
        return FAKE_MAC;
    }


    /**
     * 获取物理设备Mac地址，如可获取则有限读取。
     *
     * @param context 应用环境 return Mac地址
     */
    private static String getOriginalMac(Context context) {
        if (!TextUtils.isEmpty(sMAC)) {
            return sMAC;
        }

        // The stored value is assigned straight into sMAC, so a non-empty stored MAC is returned
        // without any hardware read.
        sMAC = Preference.getInstance(context).getDeviceMac();
        if (!TextUtils.isEmpty(sMAC)) {
            return sMAC;
        }

        String macAddress = "";
        // getMac(String) can return FAKE_MAC, which counts as non-empty here and ends the search,
        // so a placeholder from the active interface stops the wlan0 and eth0 attempts.
        macAddress = getActiveMac(context);
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        macAddress = getMac("wlan0");
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        macAddress = getMac("eth0");
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        LeLog.e(TAG, "getOriginalMac failed");
        return "";
    }

    /**
     * 获取物理设备Mac地址，如可获取则有限读取。
     *
     * @param context 应用环境  return Mac地址
     */
    public static String getMac(Context context) {
        String originMac = getOriginalMac(context);
        if (!TextUtils.isEmpty(originMac)) {
            if (!FAKE_MAC.equals(originMac)) {
                sMAC = originMac;
                Preference.getInstance(context).setDeviceMac(originMac);
            }
        }

        return originMac;
    }

    /**
     * 设置设备虚拟的Mac地址
     *
     * @param mockMac
     */
    public static void setMac(String mockMac) {
        DeviceUtil.sMAC = mockMac;
    }

    /**
     * 获取一个唯一的Mac地址
     *
     * @param context
     * @return
     */
    public static String getUniqueMac(Context context) {
        //如果存在的mac，则直接返回该普通mac

        String macAddr = getOriginalMac(context);
        // An empty original MAC is returned unchanged; there is no IP-based fallback for it.
        if (TextUtils.isEmpty(macAddr)) {
            return macAddr;
        }

        // MAC获取失败，根据IP生成伪MAC
        if (FAKE_MAC.equals(macAddr)) {
            // 根据IP生成MAC地址
            String ip = getIPAddress(context);
            if (TextUtils.isEmpty(ip)) {
                return macAddr;
            }

            //192.168.1.0
            String[] ips = ip.split("\\.");
            if (ips.length <= 0) {
                return macAddr;
            }

            String num = FormatUtil.numPreAddZero("000", ips[ips.length - 1]);

            if (!TextUtils.isEmpty(num)) {
                char[] numArray = num.toCharArray();
                // Traced example: a num of "105" yields "02:00:00:00:01:05".
                String mac = String.format(Locale.getDefault(), "02:00:00:00:0%s:%s%s", numArray[0],
                        numArray[1], numArray[2]);
                macAddr = mac;
            }
        } else {
            // Only a real MAC is cached and persisted. The IP-derived pseudo MAC is never stored,
            // so it follows the current address on each call.
            sMAC = macAddr;
            Preference.getInstance(context).setDeviceMac(macAddr);
        }

        return macAddr;
    }

    /**
     * 获取物理设备Mac地址，如可获取则有限读取。
     * 去掉了mac字符串中的冒号
     *
     * @param context 应用环境  return Mac地址
     */
    public static String getMacNoneColon(Context context) {
        String text = getMac(context);
        return text != null ? text.replace(":", "") : "";
    }

    /**
     * 获取物理设备Mac地址，如可获取则有限读取。
     * 去掉了mac字符串中的冒号，并且该方法返回的mac值是经过转换压缩得到的伪Mac
     *
     * @param context 应用环境  return Mac地址
     */
    public static String getUniqueMacNoneColon(Context context) {
        String text = getUniqueMac(context);
        return text != null ? text.replace(":", "") : "";
    }

    /**
     * 获取活动设备Mac地址，其中包含eth，wlan类型。
     *
     * @param context 应用环境 return Mac地址
     */
    public static String getActiveMac(Context context) {
        String mSerial = "";
        try {
            //活动标识，WLAN或者ETH，默认按wlan处理
            boolean eth = false, wlan = true, mobile = false;
            // 获取活动网卡
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String networkname = networkInfo.getTypeName();
                LeLog.i(TAG, "getActiveMac " + networkname);

                if (networkname.equalsIgnoreCase("Ethernet") || networkname.equalsIgnoreCase("ETH")) {
                    eth = true;
                } else if (networkname.equalsIgnoreCase("WIFI")) {
                    wlan = true;
                } else if (networkname.equalsIgnoreCase("MOBILE")) {
                    mobile = true;
                }
            }

            if (eth) {
                LeLog.d(TAG, "getActiveMac Ethernet");
                mSerial = getMac("eth0");
            } else if (wlan || mobile) {
                LeLog.d(TAG, "getActiveMac wifi");
                mSerial = getMac("wlan0");
            }
        } catch (Exception e) {
            LeLog.w(TAG, "getActiveMac failure");
        }
        return mSerial;
    }

    /**
     * 获取活动设备Mac地址，其中包含eth，wlan类型。
     * 去掉了mac字符串中的冒号
     *
     * @param context 应用环境 return Mac地址
     */

    public static String getActiveMacNoneColon(Context context) {
        String text = getActiveMac(context);
        return text != null ? text.replace(":", "") : "";
    }

    /**
     * 获取当前活动网络的IPv4地址
     */
    public static String getIPAddress(Context context) {
        String ipaddress = "";
        try {
            boolean eth = false, wlan = false, mobile = false;
            // 获取活动网卡
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String networkname = networkInfo.getTypeName();

                if (networkname.equalsIgnoreCase("Ethernet") || networkname.equalsIgnoreCase("ETH")) {
                    eth = true;
                } else if (networkname.equalsIgnoreCase("WIFI")) {
                    wlan = true;
                } else if (networkname.equalsIgnoreCase("MOBILE")) {
                    mobile = true;
                }
            }
            Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
            if (eni == null) {
                return ipaddress;
            }
            while (eni.hasMoreElements()) {
                NetworkInterface ni = eni.nextElement();
                Enumeration<InetAddress> ei = ni.getInetAddresses();
                while (ei.hasMoreElements()) {
                    InetAddress address = ei.nextElement();
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        // ipaddress is overwritten for every interface examined. With no match, or
                        // with no classified network (all flags false), the result is the first
                        // IPv4 address of the last interface that has one.
                        ipaddress = address.getHostAddress();
                        if (eth) {
                            if (ni.getDisplayName().equals("eth0")) {
                                return ipaddress;
                            }
                        } else if (wlan) {
                            if (ni.getDisplayName().equals("wlan0")) {
                                return ipaddress;
                            }
                        } else if (mobile) {
                            // On a mobile network the first non-loopback IPv4 address of any
                            // interface is accepted, whatever its name.
                            return ipaddress;
                        }
                        // 每个网卡只取第一个IPv4地址
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return ipaddress;
    }

    /**
     * 获取设备WIFI的IP
     *
     * @param context
     * @return
     */
    public static String getWifiIPAddress(Context context) {
        String ipaddress = "";
        try {
            Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
            if (eni == null) {
                return ipaddress;
            }
            while (eni.hasMoreElements()) {
                NetworkInterface ni = eni.nextElement();
                Enumeration<InetAddress> ei = ni.getInetAddresses();
                while (ei.hasMoreElements()) {
                    InetAddress address = ei.nextElement();
                    if (address.isLoopbackAddress()) {
                        continue;
                    }

                    if (address instanceof Inet4Address) {
                        if (ni.getDisplayName().equals("wlan0")) {
                            ipaddress = address.getHostAddress();
                            return ipaddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return ipaddress;
    }

    /**
     * 通过getprop读取系统属性的第一行
     */
    public static String getProperty(String propName) {
        String ret = "";
        String cmd = "getprop " + propName;
        LeLog.d(TAG, "getProperty: " + cmd);
        try {
            String line = "";
            Process p = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            if ((line = input.readLine()) != null) {
                ret = line.trim();
            }
            input.close();
            p.destroy();
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        LeLog.i(TAG, "getProperty: " + ret);
        return ret;

    }

    /**
     * Uses the application context for WifiManager and returns null if any step throws.
     */
    public static InetAddress getDeviceIpAddress(Context context) {
        Context applContext;
        if (context instanceof Application) {
            applContext = context;
        } else {
            applContext = context.getApplicationContext();
        }
        InetAddress address = null;
        try {
            WifiManager wim = (WifiManager) applContext.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wim.getConnectionInfo().getIpAddress();
            // WifiManager packs the first octet into the lowest byte. For example, 0x0501A8C0
            // splits into C0, A8, 01, 05, which is 192.168.1.5.
            byte[] addressBytes = {(byte) (0xff & ipAddress), (byte) (0xff & (ipAddress >> 8)),
                    (byte) (0xff & (ipAddress >> 16)), (byte) (0xff & (ipAddress >> 24))};
            address = InetAddress.getByAddress(addressBytes);
        } catch (Exception e) {
            LeLog.w(TAG, String.format("getDeviceIpAddress Error: %s", e.getMessage()));
        }
        return address;
    }

    /**
     * matches() compares the whole name, so only "cpu" followed by exactly one digit passes. cpu0
     * to cpu9 are counted; cpu10 and above, and entries like "cpufreq", are rejected.
     */
    private static class CpuFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            if (pathname.getName().matches("cpu[0-9]")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
    public static int getNumCores() {
        LeLog.i(TAG, "getNumCores");
        // Because of CpuFilter, the count can be at most 10.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files == null ? 1 : files.length;
        } catch (Exception e) {
            LeLog.w(TAG, e);
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * Reads /proc/cpuinfo through cat and scans at most 99 lines for the first one containing
     * "Serial". It returns the trimmed text after the first colon, so "Serial : 1a2b3c" gives
     * "1a2b3c", or "" if no such line is found.
     */
    public static String getCPUSerial() {
        String serial = "";
        try {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            LineNumberReader inputRead = new LineNumberReader(reader);
            String line = "";
            for (int i = 1; i < 100; i++) {
                line = inputRead.readLine();
                if (line == null) {
                    break;
                }
                if (line.indexOf("Serial") > -1) {
                    int beginIndex = line.indexOf(":");
                    serial = line.substring(beginIndex + 1, line.length()).trim();
                    break;
                }
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return serial;
    }

    /**
     * Any exception from the adapter lookup, such as having no default adapter, falls back to the
     * manufacturer and model joined by a space.
     */
    public static String getBluetoothName() {
        String blueName;
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            blueName = myDevice.getName();
        } catch (Exception e) {
            blueName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return blueName;
    }

    /**
     * 清除设备相关缓存
     */
    public static void clearPermissionDidCach(Context context) {
        LeLog.i(TAG, "clearPermissionDidCach");
        sPermissionId = "";
        Preference.getInstance(context).setPermissionDid(sPermissionId);
    }

    /**
     * Looks in memory first, then in Preference, and otherwise derives an id from the interface
     * MAC chosen by type.
     */
    public static String getPermissionDid(Context context, int type) {
        LeLog.i(TAG, "getPermissionDid: " + type);
        if (!TextUtils.isEmpty(sPermissionId)) {
            return sPermissionId;
        }
        // A non-empty stored id is kept in sPermissionId, so later calls return it without
        // touching Preference.
        sPermissionId = Preference.getInstance(context).getPermissionDid();
        if (!TextUtils.isEmpty(sPermissionId)) {
            return sPermissionId;
        }
        String key = "";
        switch (type) {
            case DID_TYPE_DEFAULT:
            case DID_TYPE_WIFI:
                key = getMac("wlan0");
                break;
            case DID_TYPE_ETHERNET:
                key = getMac("eth0");
                break;
            case DID_TYPE_CPUID:
            case DID_TYPE_OPTION:
            default:
                break;
        }
        // Only a real address is persisted. A placeholder is returned but not saved, and the
        // derived key is not put into sPermissionId, so the next call re-reads Preference.
        if (!TextUtils.isEmpty(key)) {
            if (!key.equalsIgnoreCase(INVALID_MAC) && !key.equalsIgnoreCase(FAKE_MAC)) {
                Preference.getInstance(context).setPermissionDid(key);
            }
        }
        return key;
    }

    /**
     * Reads /sys/class/net/<key>/address through cat and keeps the trimmed first line. The loop
     * exits on the first non-null line or at the end of the stream.
     */
    public static String getMac(String key) {
        LeLog.i(TAG, "getMac type: " + key);
        String macSerial = "";
        String str = "";
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/" + key + "/address");
            InputStreamReader reader1 = new InputStreamReader(process.getInputStream());
            LineNumberReader inputRead = new LineNumberReader(reader1);

            for (; null != str; ) {
                str = inputRead.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            inputRead.close();
            process.destroy();
        } catch (Exception e) {
            LeLog.w(TAG, "getMac failure " + e);
        }
        LeLog.i(TAG, "getMac macSerial:" + macSerial);
        // 读取失败时通过网络接口获取
        if (TextUtils.isEmpty(macSerial) || "00:00:00:00:00:00".equals(macSerial)) {
            macSerial = getMacAddr(key);
        }
        LeLog.w(TAG, "getMac return macSerial:" + macSerial);
        return macSerial;
    }
}
