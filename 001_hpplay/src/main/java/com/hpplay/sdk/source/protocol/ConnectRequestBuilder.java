/*
 * Builds the text of one request in one of three modes, with precedence decided in build(). Once
 * videoItem, audioItem or localItem has been called, build() returns a DIDL-Lite item document
 * from the values stored by setPushUri through setSize. Otherwise, if reverse() was called, it
 * returns the reverse request for the last session id given. Only when neither applies are the
 * request line and the accumulated header lines joined. Header calls append at once, so a header
 * called twice appears twice, while a later request-line call replaces an earlier one.
 */
package com.hpplay.sdk.source.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Builds the requests of the Lelink receiver's control port: a request line chosen by one call
 * (play(), pause(), setConnect(), ...), then one "Name: value" line per header call, in call
 * order; null values are left out. Without a request line the result is a text/parameters body
 * (playUrl(), startPosition(), urlId()). build(true) ends the text with the blank line that closes
 * the headers. The reverse request is RequestTemplates.buildReverseRequest.
 */
public class ConnectRequestBuilder {
    private static final String CRLF = "\r\n";
    /**
     * Null until a request-line method runs. Only the last such call is kept.
     */
    private String requestLine;
    private boolean reverse;
    /**
     * Taken from the last sessionId() call even when that value was null, in which case no header
     * was written.
     */
    private String reverseSessionId;
    private final StringBuilder headers = new StringBuilder();
    /**
     * DIDL values by field name; a null value is stored as an empty string.
     */
    private final java.util.Map<String, String> didl = new java.util.HashMap<>();
    /**
     * Once true, build() returns the DIDL document and ignores the request line, the headers and
     * reverse().
     */
    private boolean didlItem;

    private ConnectRequestBuilder line(String line) {
        requestLine = line;
        return this;
    }

    private ConnectRequestBuilder header(String name, String value) {
        // A null value is skipped, but an empty string is still written as "Name: " followed by
        // CRLF.
        if (value != null) {
            headers.append(name).append(": ").append(value).append(CRLF);
        }
        return this;
    }

    public ConnectRequestBuilder setConnect() {
        return line("POST /lelink-connect HTTP/1.1");
    }

    public ConnectRequestBuilder setFeedback() {
        return line("POST /lelink-feedback HTTP/1.1");
    }

    public ConnectRequestBuilder play() {
        return line("POST /play HTTP/1.1");
    }

    public ConnectRequestBuilder playWithHeader() {
        return line("POST /play-with-header HTTP/1.1");
    }

    public ConnectRequestBuilder photo() {
        return line("PUT /photo HTTP/1.1");
    }

    public ConnectRequestBuilder photoControl() {
        return line("POST /photo-control HTTP/1.1");
    }

    /**
     * The position in seconds goes in with String.format.
     */
    public ConnectRequestBuilder scrub() {
        // The %s stays literal in build()'s output, so the whole built text is what gets
        // formatted.
        return line("POST /scrub?position=%s HTTP/1.1");
    }

    public ConnectRequestBuilder playbackInfo() {
        return line("GET /playback-info HTTP/1.1");
    }

    public ConnectRequestBuilder screenshot() {
        return line("GET /screenshot HTTP/1.1");
    }

    public ConnectRequestBuilder pause() {
        // Pause and resume are both the rate request, with value 0 and value 1.
        return line("POST /rate?value=0.000000 HTTP/1.1");
    }

    public ConnectRequestBuilder resume() {
        return line("POST /rate?value=1.000000 HTTP/1.1");
    }

    public ConnectRequestBuilder stop() {
        return line("POST /stop HTTP/1.1");
    }

    /**
     * The volume goes in with String.format.
     */
    public ConnectRequestBuilder volume() {
        return line("POST /volume?value=%s HTTP/1.1");
    }

    public ConnectRequestBuilder volumeUp() {
        return line("POST /volume-up HTTP/1.1");
    }

    public ConnectRequestBuilder volumeDown() {
        return line("POST /volume-down HTTP/1.1");
    }

    /**
     * The mirror stream's opening request (the stream settings plist follows).
     */
    public ConnectRequestBuilder stream() {
        return line("POST /stream HTTP/1.1");
    }

    public ConnectRequestBuilder reverse() {
        // Once set, build() returns the reverse request, and the request line and headers are not
        // used.
        reverse = true;
        return this;
    }

    public ConnectRequestBuilder upgrade(String value) {
        return header("Upgrade", value);
    }

    public ConnectRequestBuilder connection(String value) {
        return header("Connection", value);
    }

    public ConnectRequestBuilder purpose(String value) {
        return header("X-Apple-Purpose", value);
    }

    public ConnectRequestBuilder contentType(String value) {
        return header("Content-Type", value);
    }

    public ConnectRequestBuilder contentLength(String value) {
        return header("Content-Length", value);
    }

    public ConnectRequestBuilder userAgent(String value) {
        return header("User-Agent", value);
    }

    public ConnectRequestBuilder sessionId(String value) {
        // The value is kept for the reverse request as well as written as a header.
        reverseSessionId = value;
        return header("X-Apple-Session-ID", value);
    }

    public ConnectRequestBuilder authorization(String value) {
        return header("Authorization", value);
    }

    public ConnectRequestBuilder assetKey(String value) {
        return header("X-Apple-AssetKey", value);
    }

    /**
     * The Lelink headers that follow (device model, IMEI, app key, ...) need nothing before them.
     */
    public ConnectRequestBuilder extendedHeaders() {
        // A no-op that only returns this.
        return this;
    }

    public ConnectRequestBuilder deviceModel(String value) {
        return header("X-LeLink-Device-Model", value);
    }

    public ConnectRequestBuilder imei(String value) {
        return header("X-LeLink-IMEI", value);
    }

    public ConnectRequestBuilder appKey(String value) {
        return header("X-LeLink-AppKey", value);
    }

    public ConnectRequestBuilder hid(String value) {
        return header("X-LeLink-HID", value);
    }

    public ConnectRequestBuilder uid(String value) {
        return header("X-LeLink-UID", value);
    }

    public ConnectRequestBuilder platform(String value) {
        return header("X-LeLink-Platform", value);
    }

    public ConnectRequestBuilder flag(String value) {
        return header("X-LeLink-Flag", value);
    }

    public ConnectRequestBuilder urlId(String value) {
        return header("X-LeLink-Url-ID", value);
    }

    public ConnectRequestBuilder playUrl(String value) {
        return header("Content-Location", value);
    }

    public ConnectRequestBuilder startPosition(String value) {
        return header("Start-Position", value);
    }

    public ConnectRequestBuilder setVersion() {
        return header("Mobile-Devices-Version", "1.0");
    }

    public ConnectRequestBuilder setDeviceId(String value) {
        return header("X-LeLink-Device-ID", value);
    }

    /**
     * setFlag, setAppKey, setImei and setUid are aliases that write the same headers as flag,
     * appKey, imei and uid.
     */
    public ConnectRequestBuilder setFlag(String value) {
        return flag(value);
    }

    public ConnectRequestBuilder setDeviceName(String value) {
        return header("X-LeLink-Device-Name", value);
    }

    public ConnectRequestBuilder setAppKey(String value) {
        return appKey(value);
    }

    public ConnectRequestBuilder setType(String value) {
        return header("X-LeLink-Type", value);
    }

    public ConnectRequestBuilder setSdkVersion(String value) {
        return header("X-LeLink-SDK-Version", value);
    }

    public ConnectRequestBuilder setImei(String value) {
        return imei(value);
    }

    public ConnectRequestBuilder setUid(String value) {
        return uid(value);
    }

    public ConnectRequestBuilder setModel(String value) {
        // Writes the User-Agent header, not a model header.
        return userAgent(value);
    }

    public ConnectRequestBuilder setSessionId(String value) {
        return header("X-LeLink-Session-ID", value);
    }

    /**
     * The DLNA family: the DIDL-Lite metadata of one item (setPushUri ... setSize, then
     * videoItem(), audioItem() or localItem() for an image), which build() returns.
     */
    public ConnectRequestBuilder setPushUri(String value) {
        return didl("pushUri", value);
    }

    public ConnectRequestBuilder setId(String value) {
        return didl("id", value);
    }

    public ConnectRequestBuilder setName(String value) {
        // Stored as the creator, which becomes dc:creator in the DIDL.
        return didl("creator", value);
    }

    public ConnectRequestBuilder setTitle(String value) {
        return didl("title", value);
    }

    public ConnectRequestBuilder setParentId(String value) {
        return didl("parentID", value);
    }

    public ConnectRequestBuilder setRestricted(String value) {
        return didl("restricted", value);
    }

    public ConnectRequestBuilder setUpnpClass(String value) {
        return didl("class", value);
    }

    public ConnectRequestBuilder setProtocolInfo(String value) {
        // Quotes are removed and the value is trimmed. For example, "\"http-get:*:video/mp4:*\" "
        // becomes http-get:*:video/mp4:*.
        return didl("protocolInfo", value.replace("\"", "").trim());
    }

    public ConnectRequestBuilder setUrl(String value) {
        return didl("res", value);
    }

    public ConnectRequestBuilder setSize(int value) {
        return didl("size", String.valueOf(value));
    }

    public ConnectRequestBuilder videoItem() {
        return item("object.item.videoItem", "http-get:*:video/*:*");
    }

    public ConnectRequestBuilder audioItem() {
        return item("object.item.audioItem.musicTrack", "http-get:*:audio/*:*");
    }

    public ConnectRequestBuilder localItem() {
        return item("object.item.imageItem.photo", "http-get:*:image/jpeg:*");
    }

    private ConnectRequestBuilder didl(String name, String value) {
        // Storing "" for null still marks the key as present. setParentId(null) therefore yields
        // parentID="" rather than the default "0".
        didl.put(name, value == null ? "" : value);
        return this;
    }

    private ConnectRequestBuilder item(String upnpClass, String protocolInfo) {
        // Defaults fill only fields not already set. Calling videoItem and then audioItem keeps
        // the video class and protocolInfo.
        if (!didl.containsKey("class")) {
            didl.put("class", upnpClass);
        }
        if (!didl.containsKey("protocolInfo")) {
            didl.put("protocolInfo", protocolInfo);
        }
        didlItem = true;
        return this;
    }

    private String buildDidl() {
        // The item id falls back to the push uri when no id was set. parentID defaults to "0" and
        // restricted to "1", and the title, like the other fields, is escaped, with null written
        // as empty.
        StringBuilder xml = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"").append(escape(didl.get("id") == null ? didl.get("pushUri") : didl.get("id")))
                .append("\" parentID=\"").append(escape(didl.containsKey("parentID") ? didl.get("parentID") : "0"))
                .append("\" restricted=\"").append(escape(didl.containsKey("restricted") ? didl.get("restricted") : "1"))
                .append("\"><dc:title>").append(escape(didl.get("title"))).append("</dc:title>");
        // dc:creator is written only when setName was called.
        if (didl.containsKey("creator")) {
            xml.append("<dc:creator>").append(escape(didl.get("creator"))).append("</dc:creator>");
        }
        xml.append("<upnp:class>").append(escape(didl.get("class"))).append("</upnp:class><res protocolInfo=\"")
                .append(escape(didl.get("protocolInfo"))).append('"');
        // The size is written without escaping, since setSize only stores decimal digits.
        if (didl.containsKey("size")) {
            xml.append(" size=\"").append(didl.get("size")).append('"');
        }
        // The resource URL is escaped as element text, so each & in a query string becomes &amp;.
        return xml.append('>').append(escape(didl.get("res"))).append("</res></item></DIDL-Lite>").toString();
    }

    private static String escape(String text) {
        // & is replaced first so that the entities added afterwards are not escaped again. For
        // example, "a&b<c" becomes "a&amp;b&lt;c".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    public String build(boolean end) {
        // The DIDL mode comes before the reverse mode. Neither of them looks at the end flag.
        if (didlItem) {
            return buildDidl();
        }
        if (reverse) {
            return RequestTemplates.buildReverseRequest(reverseSessionId);
        }
        // With no request line the headers alone form the text/parameters body.
        String text = requestLine == null ? headers.toString() : requestLine + CRLF + headers;
        // The extra CRLF closes the header block. For example, stop() with no headers gives "POST
        // /stop HTTP/1.1\r\n\r\n".
        return end ? text + CRLF : text;
    }

    public String buildString(boolean end) {
        return build(end);
    }

    public byte[] buildBytes(boolean end) {
        // The same text as build(end), encoded as UTF-8.
        return build(end).getBytes(StandardCharsets.UTF_8);
    }
}
