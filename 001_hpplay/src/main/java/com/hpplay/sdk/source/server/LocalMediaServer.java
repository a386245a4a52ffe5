/*
 * Serves registered local files and content Uris over HTTP, one request per connection.
 * startServer binds a new listener and runs an accept thread that gives each client its own daemon
 * thread. getHttpUrl registers a path under its MD5 id and builds the URL. serve reads the
 * request, finds the path by that id and streams it from the requested start. stopServer closes
 * the listener and every client still being served.
 */
package com.hpplay.sdk.source.server;

import android.content.Context;
import android.net.Uri;

import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the phone's local files and content Uris to receivers over HTTP on the phone's Wi-Fi
 * address: getHttpUrl(path) gives the URL a receiver fetches with GET (a "Range: bytes=a-" start is
 * honoured).
 */
public class LocalMediaServer {
    private static final String TAG = "LocalMediaServer";
    private static LocalMediaServer sInstance;
    /**
     * Maps the MD5 id in a URL to the path or Uri string it came from. getHttpUrl writes it while
     * client threads read it, hence the concurrent map.
     */
    private final Map<String, String> paths = new ConcurrentHashMap<String, String>();
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private Context context;
    /**
     * Volatile because getHttpUrl and isRunning read it without the lock that startServer and
     * stopServer hold.
     */
    private volatile ServerSocket server;

    public static synchronized LocalMediaServer getInstance() {
        if (sInstance == null) {
            sInstance = new LocalMediaServer();
        }
        return sInstance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isRunning() {
        return server != null && !server.isClosed();
    }

    public synchronized void startServer() {
        // Closing the earlier server first keeps only one listener and drops that server's
        // clients.
        stopServer();
        try {
            // Port 0 lets the system pick a free port, and the backlog is 50. getHttpUrl reads the
            // bound address and port back from this socket.
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(HapplayUtils.getIpStr(0)));
            server = socket;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop watches its own socket, not the field, so after a restart only the
                    // old loop ends, when its socket closes.
                    while (!socket.isClosed()) {
                        try {
                            final Socket client = socket.accept();
                            clients.add(client);
                            Thread serve = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }, "LocalMediaServer-client");
                            serve.setDaemon(true);
                            serve.start();
                        } catch (IOException e) {
                            // accept throws once stopServer closes the socket, and that ends this
                            // thread.
                            return;
                        }
                    }
                }
            }, "LocalMediaServer");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    public synchronized void stopServer() {
        ServerSocket socket = server;
        // Cleared before closing, so getHttpUrl returns null at once.
        server = null;
        try {
            if (socket != null) {
                socket.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        clients.clear();
    }

    /**
     * The URL of a local path or content Uri string; null while the server is down.
     */
    public String getHttpUrl(String pathOrUri) {
        ServerSocket socket = server;
        if (socket == null) {
            return null;
        }
        // The id is the MD5 of the string, so the same path always gives the same id and entry.
        String id = HapplayUtils.md5Digest(pathOrUri);
        paths.put(id, pathOrUri);
        // serve reads only the id, never the name. For example, "/sdcard/a b.mp4" ends the URL
        // with "/<id>/a+b.mp4", and a Uri with no last segment gets "media".
        String name = Uri.parse(pathOrUri).getLastPathSegment();
        try {
            name = URLEncoder.encode(name == null ? "media" : name, "UTF-8");
        } catch (IOException e) {
            name = "media";
        }
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/" + id + "/" + name;
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            // Reads one byte at a time up to the blank line that ends the head, or to end of
            // stream. Each byte becomes one char.
            while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
                head.append((char) c);
            }
            String[] lines = head.toString().split("\r\n");
            String[] request = lines[0].split(" ");
            long start = 0;
            for (String line : lines) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    // 13 is the length of "range: bytes=". "Range: bytes=200-" gives a start of
                    // 200, and any end after the dash is ignored.
                    start = Long.parseLong(line.substring(13, line.indexOf('-')).trim());
                }
            }
            // A target "/<id>/<name>" splits into "", id and name, so parts[1] is the id. An
            // unknown id, or a request line with no target, gets an empty 404.
            String[] parts = request.length > 1 ? request[1].split("/") : new String[0];
            String path = parts.length > 1 ? paths.get(parts[1]) : null;
            OutputStream out = s.getOutputStream();
            if (path == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            try (InputStream media = open(path)) {
                long length = path.startsWith("content://") ? -1 : new File(path).length();
                // skip may move fewer bytes than asked, and the headers use what it moved. A
                // 1000-byte file from 200 gives a 206 reply with Content-Length 800 and
                // Content-Range bytes 200-999/1000. A content Uri has no known length, so its
                // reply has neither header.
                long skipped = media.skip(start);
                StringBuilder reply = new StringBuilder(start > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
                if (length >= 0) {
                    reply.append("Content-Length: ").append(length - skipped).append("\r\n");
                    if (start > 0) {
                        reply.append("Content-Range: bytes ").append(skipped).append("-").append(length - 1)
                                .append("/").append(length).append("\r\n");
                    }
                }
                reply.append("Connection: close\r\n\r\n");
                out.write(reply.toString().getBytes());
                // A HEAD request gets the headers only.
                if (!"HEAD".equals(request[0])) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = media.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            Logger.debug(TAG, "serving ended: " + e.getMessage());
        } finally {
            // Runs however serving ended, so clients keeps only sockets still in use.
            clients.remove(client);
        }
    }

    private InputStream open(String path) throws IOException {
        if (path.startsWith("content://")) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }
}
