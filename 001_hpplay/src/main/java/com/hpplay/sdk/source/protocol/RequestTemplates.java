/*
 * Builds raw HTTP/1.1 request text for two calls: a GET of /server-info that carries device and
 * session headers, and a POST to /reverse that asks to switch the connection to PTTH/1.0 for
 * events. Header names sit in static fields and are joined with String.format placeholders. Each
 * message ends with a blank line and Content-Length 0, so no body follows.
 */
package com.hpplay.sdk.source.protocol;

public class RequestTemplates {
    private static String serverInfoRequestLine = "GET /server-info HTTP/1.1\r\n";
    private static String deviceIdHeader = "X-LeLink-Device-ID: ";
    private static String mobileDevicesChannelHeader = "Mobile-Devices-Channel: ";
    /**
     * Same header name as the field above, so the server-info request carries
     * Mobile-Devices-Channel twice.
     */
    private static String mobileDevicesChannelHeader2 = "Mobile-Devices-Channel: ";
    private static String mobileDevicesVersionHeader = "Mobile-Devices-Version: ";
    private static String deviceTypeHeader = "DeviceType: ";
    private static String contentLengthHeader = "Content-Length: ";
    private static String userAgentHeader = "User-Agent: ";
    private static String sessionIdHeader = "X-LeLink-Session-ID: ";
    private static String reverseRequestLine = "POST /reverse HTTP/1.1\r\n";
    private static String upgradeHeader = "Upgrade: ";
    private static String connectionHeader = "Connection: ";
    private static String applePurposeHeader = "X-Apple-Purpose: ";
    private static String appleSessionIdHeader = "X-Apple-Session-ID: ";
    private static String mediaControlVersionLine = "MediaControl/1.0\r\n";

    /**
     * Needs at least five values, in order: device ID, two channel values, version, session ID.
     * Fewer throws ArrayIndexOutOfBoundsException. DeviceType is sent with an empty value.
     */
    public static String buildServerInfoRequest(String... values) {
        return String.format(
                serverInfoRequestLine +
                        deviceIdHeader + "%s\r\n" +
                        mobileDevicesChannelHeader + "%s\r\n" +
                        mobileDevicesChannelHeader2 + "%s\r\n" +
                        mobileDevicesVersionHeader + "%s\r\n" +
                        deviceTypeHeader + "\r\n" +
                        contentLengthHeader + "0\r\n" +
                        userAgentHeader + "HappyCast3,1\r\n" +
                        sessionIdHeader + "%s\r\n\r\n",
                values[0], values[1], values[2], values[3], values[4]
        );
    }

    /**
     * Only values[0], the session ID, is used. An empty call throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String buildReverseRequest(String... values) {
        return String.format(
                reverseRequestLine +
                        upgradeHeader + "PTTH/1.0\r\n" +
                        connectionHeader + "Upgrade\r\n" +
                        applePurposeHeader + "event\r\n" +
                        contentLengthHeader + "0\r\n" +
                        userAgentHeader + mediaControlVersionLine +
                        appleSessionIdHeader + "%s\r\n\r\n",
                values[0]
        );
    }
}
