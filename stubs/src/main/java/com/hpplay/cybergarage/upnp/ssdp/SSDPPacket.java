// UPnP replacement (stands in for the CyberLink classes): one SSDP datagram (search answer or NOTIFY) and its headers.
package com.hpplay.cybergarage.upnp.ssdp;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class SSDPPacket {
    private final String text;
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public SSDPPacket(byte[] data, int length) {
        text = new String(data, 0, length, StandardCharsets.UTF_8);
        String[] lines = text.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    public String getHeader(String name) {
        String value = headers.get(name);
        return value == null ? "" : value;
    }

    public String getLocation() {
        return getHeader("LOCATION");
    }

    public String getUSN() {
        return getHeader("USN");
    }

    public String getNTS() {
        return getHeader("NTS");
    }

    /** The "uuid:..." part of the USN. */
    public String getUDN() {
        String usn = getUSN();
        int end = usn.indexOf("::");
        return end < 0 ? usn : usn.substring(0, end);
    }

    public boolean isSearchResponse() {
        return text.startsWith("HTTP/");
    }

    public boolean isNotify() {
        return text.startsWith("NOTIFY");
    }

    @Override
    public String toString() {
        return text;
    }
}
