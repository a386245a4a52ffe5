// UPnP replacement (stands in for the CyberLink classes): minimal HTTP/1.1 messages over sockets, any method (SOAP, GENA).
package com.hpplay.cybergarage.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class HTTP {

    /** A request or a response: its first line, headers (any case) and body. */
    public static class Message {
        public String startLine;
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        public String body = "";

        public int getStatusCode() {
            String[] parts = startLine.split(" ");
            try {
                return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getHeader(String name) {
            String value = headers.get(name);
            return value == null ? "" : value;
        }
    }

    private HTTP() {
    }

    public static Message request(String method, String url, Map<String, String> headers, String body) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() == -1 ? 80 : u.getPort();
        String path = u.getFile().isEmpty() ? "/" : u.getFile();
        Map<String, String> all = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        all.put("HOST", u.getHost() + ":" + port);
        all.put("Connection", "close");
        if (headers != null) {
            all.putAll(headers);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(u.getHost(), port), 5000);
            socket.setSoTimeout(5000);
            write(socket.getOutputStream(), method + " " + path + " HTTP/1.1", all, body);
            return read(socket.getInputStream());
        }
    }

    public static void write(OutputStream out, String startLine, Map<String, String> headers, String body) throws IOException {
        byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(startLine).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(data.length).append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.flush();
    }

    /** Reads one message; the body is read up to Content-Length, or to the end of the stream without it. */
    public static Message read(InputStream in) throws IOException {
        Message msg = new Message();
        msg.startLine = readLine(in);
        if (msg.startLine == null) {
            throw new IOException("connection closed");
        }
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                msg.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = msg.headers.get("Content-Length");
        if (length != null) {
            int remaining = Integer.parseInt(length.trim());
            byte[] buf = new byte[4096];
            while (remaining > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, remaining));
                if (n < 0) {
                    break;
                }
                body.write(buf, 0, n);
                remaining -= n;
            }
        } else if (msg.startLine.startsWith("HTTP/")) {
            in.transferTo(body);
        }
        msg.body = body.toString("UTF-8");
        return msg;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
