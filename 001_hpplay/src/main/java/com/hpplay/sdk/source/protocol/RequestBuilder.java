package com.hpplay.sdk.source.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Builds the requests of the new Lelink receiver (plist bodies on its "lelinkport"): one call picks
 * the request line (play(), pause(), reverse(), ...), begin() starts the headers, then one
 * "Name: value" line per header call in call order; null values are left out. build(true) ends the
 * text with the blank line that closes the headers.
 */
public class RequestBuilder {
    private static final String CRLF = "\r\n";
    private String requestLine = "GET /info HTTP/1.1";
    private boolean reverse;
    private final StringBuilder headers = new StringBuilder();

    private RequestBuilder line(String line) {
        requestLine = line;
        return this;
    }

    private RequestBuilder header(String name, String value) {
        if (value != null) {
            headers.append(name).append(": ").append(value).append(CRLF);
        }
        return this;
    }

    public RequestBuilder play() {
        return line("POST /play HTTP/1.1");
    }

    public RequestBuilder pause() {
        return line("POST /pause HTTP/1.1");
    }

    public RequestBuilder resume() {
        return line("POST /resume HTTP/1.1");
    }

    public RequestBuilder stop() {
        return line("POST /stop HTTP/1.1");
    }

    public RequestBuilder seek() {
        return line("POST /seek HTTP/1.1");
    }

    public RequestBuilder playbackInfo() {
        return line("GET /playback-info HTTP/1.1");
    }

    public RequestBuilder setProperty() {
        return line("POST /set-property HTTP/1.1");
    }

    public RequestBuilder action() {
        return line("POST /action HTTP/1.1");
    }

    /**
     * The mirror handshake's first request: the receiver's mirror settings as a plist.
     */
    public RequestBuilder createInfoRequest() {
        return line("GET /info HTTP/1.1");
    }

    public RequestBuilder setupRequest() {
        return line("POST /mirror-setup HTTP/1.1");
    }

    public RequestBuilder recordRequest() {
        return line("POST /record HTTP/1.1");
    }

    public RequestBuilder announceRequest() {
        return line("POST /announce HTTP/1.1");
    }

    public RequestBuilder parameterRequest() {
        return line("POST /parameter HTTP/1.1");
    }

    public RequestBuilder feedbackRequest() {
        return line("POST /feedback HTTP/1.1");
    }

    public RequestBuilder teardownRequest() {
        return line("POST /teardown HTTP/1.1");
    }

    /**
     * The event channel: the receiver answers "101 Switching Protocols" and then pushes its
     * state on the same connection.
     */
    public RequestBuilder reverse() {
        reverse = true;
        return line("POST /reverse HTTP/1.1");
    }

    public RequestBuilder begin() {
        headers.setLength(0);
        if (reverse) {
            header("Upgrade", "PTTH/1.0");
        }
        return this;
    }

    public RequestBuilder userAgent(String value) {
        return header("User-Agent", value);
    }

    public RequestBuilder contentType(String value) {
        return header("Content-Type", value);
    }

    public RequestBuilder deviceId(String value) {
        return header("X-LeLink-Device-ID", value);
    }

    public RequestBuilder sessionId(String value) {
        return header("X-LeLink-Session-ID", value);
    }

    public RequestBuilder uid(String value) {
        return header("X-LeLink-UID", value);
    }

    public RequestBuilder sequence(String value) {
        return header("X-LeLink-Sequence", value);
    }

    public RequestBuilder channel(String value) {
        return header("X-LeLink-Channel", value);
    }

    public RequestBuilder purpose(String value) {
        return header("X-Apple-Purpose", value);
    }

    public RequestBuilder connection(String value) {
        return header("Connection", value);
    }

    public RequestBuilder contentLength(String value) {
        return header("Content-Length", value);
    }

    public String build(boolean end) {
        return requestLine + CRLF + headers + (end ? CRLF : "");
    }

    public byte[] buildBytes(boolean end) {
        return build(end).getBytes(StandardCharsets.UTF_8);
    }
}
