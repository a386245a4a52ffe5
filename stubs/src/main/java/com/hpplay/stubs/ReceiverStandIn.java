// Stand-in for a Lelink receiver (a TV): advertises _leboremote._tcp.local. over mDNS and answers the control requests on its ports.
package com.hpplay.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Registers one receiver on address with the TXT keys the browse code reads: "u" (uid),
 * "lelinkport" and "airplay" (its two listening ports), "version" ("3.0" unless txt gives one),
 * plus whatever else txt holds ("channel", "vv", ...). Both ports take the control requests as the
 * SDK's ConnectRequestBuilder writes them (HTTP/1.1 style, one reply each) until close():
 * connect and feedback; /reverse upgrades the connection to the event channel, on which it pushes
 * plist state events (loading, playing, paused, positions, completion); /play says it is loading,
 * fetches the pushed URL as a TV would and starts playing; /photo shows the sent picture; scrub, playback-info, rate (pause and
 * resume), stop, volume, photo-control and screenshot (the picture shown). Given a password, /play
 * and /photo without the right Authorization get 401 with a Digest realm and nonce.
 */
public class ReceiverStandIn implements Closeable {
    public static final String SERVICE_TYPE = "_leboremote._tcp.local.";
    private final ServerSocket lelinkServer;
    private final ServerSocket airplayServer;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final JmDNS jmdns;
    /**
     * Request lines in the order they came ("POST /play", ...).
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    final List<Socket> eventChannels = new CopyOnWriteArrayList<Socket>();
    private volatile String password;
    private volatile String nonce;
    volatile String playedUrl;
    private volatile int fetchedBytes = -1;
    private volatile byte[] photo;
    private volatile String photoControl;
    volatile int volume = 50;
    volatile int duration = 120;
    volatile int position;
    volatile boolean playing;
    private volatile NewLelinkReceiverStandIn newLelink;
    private final AtomicInteger feedbacks = new AtomicInteger();
    private final List<Integer> refusedFeedbacks = new CopyOnWriteArrayList<Integer>();

    public ReceiverStandIn(InetAddress address, String name, String uid, Map<String, String> txt) throws IOException {
        lelinkServer = new ServerSocket(0, 50, address);
        airplayServer = new ServerSocket(0, 50, address);
        accept(lelinkServer);
        accept(airplayServer);
        Map<String, String> props = new HashMap<String, String>();
        props.put("version", "3.0");
        props.putAll(txt);
        props.put("u", uid);
        props.put("lelinkport", String.valueOf(lelinkServer.getLocalPort()));
        props.put("airplay", String.valueOf(airplayServer.getLocalPort()));
        jmdns = JmDNS.create(address, name);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, airplayServer.getLocalPort(), 0, 0, props));
    }

    /**
     * From now on the lelinkport connections go to side (a new Lelink receiver, TXT vv "2"), which
     * plays on this receiver's state.
     */
    void setNewLelink(NewLelinkReceiverStandIn side) {
        this.newLelink = side;
    }

    public int getLelinkPort() {
        return lelinkServer.getLocalPort();
    }

    public int getAirplayPort() {
        return airplayServer.getLocalPort();
    }

    /**
     * From now on /play and /photo ask for this password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The feedback requests with these numbers (the first is 1) get 503, as from a receiver busy
     * for a moment.
     */
    public void refuseFeedbacks(Integer... numbers) {
        refusedFeedbacks.addAll(Arrays.asList(numbers));
    }

    public String getPlayedUrl() {
        return playedUrl;
    }

    /**
     * The bytes fetched from the pushed URL, -1 before a fetch ended.
     */
    public int getFetchedBytes() {
        return fetchedBytes;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public String getPhotoControl() {
        return photoControl;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Plays the media to its end: pushes the completion event.
     */
    public void complete() {
        playing = false;
        position = duration;
        pushEvent("<key>stoptype</key><string>media_completion</string>");
    }

    private void accept(final ServerSocket server) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        clients.add(client);
                        start(new Runnable() {
                            @Override
                            public void run() {
                                NewLelinkReceiverStandIn side = newLelink;
                                if (side != null && server == lelinkServer) {
                                    side.serve(client);
                                } else {
                                    serve(client);
                                }
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "ReceiverStandIn-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "ReceiverStandIn-client");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) {
                    return;
                }
                Map<String, String> headers = new HashMap<String, String>();
                String[] lines = head.split("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) {
                        headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                    }
                }
                int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
                byte[] body = readBody(in, length);
                String[] line = lines[0].split(" ");
                requests.add(line[0] + " " + line[1]);
                if (line[1].equals("/reverse")) {
                    write(client, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\n\r\n", null);
                    eventChannels.add(client);
                    readEventChannel(client, in);
                    return;
                }
                answer(client, line[0], line[1], headers, body);
            }
        } catch (IOException e) {
            // the phone closed the connection
        }
    }

    private void answer(Socket client, String method, String path, Map<String, String> headers, byte[] body)
            throws IOException {
        String query = path.contains("=") ? path.substring(path.indexOf('=') + 1) : "";
        if (path.equals("/play")) {
            if (refused(client, method, path, headers)) {
                return;
            }
            Map<String, String> params = parameters(new String(body, StandardCharsets.UTF_8));
            playedUrl = params.get("content-location");
            position = params.containsKey("start-position") ? Integer.parseInt(params.get("start-position")) : 0;
            ok(client, null);
            start(new Runnable() {
                @Override
                public void run() {
                    fetchAndPlay(playedUrl);
                }
            });
        } else if (path.equals("/photo")) {
            if (refused(client, method, path, headers)) {
                return;
            }
            photo = body;
            ok(client, null);
        } else if (path.equals("/photo-control")) {
            photoControl = new String(body, StandardCharsets.UTF_8);
            ok(client, null);
        } else if (path.startsWith("/scrub")) {
            position = Integer.parseInt(query);
            ok(client, null);
        } else if (path.equals("/playback-info")) {
            ok(client, ("duration: " + duration + ".000000\r\nposition: " + position + ".000000\r\n").getBytes());
        } else if (path.startsWith("/rate")) {
            playing = Float.parseFloat(query) > 0;
            ok(client, null);
            pushEvent("<key>state</key><string>" + (playing ? "playing" : "paused") + "</string>");
        } else if (path.equals("/stop")) {
            playing = false;
            photo = null;
            ok(client, null);
        } else if (path.startsWith("/volume")) {
            volume = path.startsWith("/volume-up") ? volume + 1 : path.startsWith("/volume-down") ? volume - 1
                    : Integer.parseInt(query);
            ok(client, null);
        } else if (path.equals("/screenshot")) {
            byte[] shown = photo;
            ok(client, shown == null ? new byte[0] : shown);
        } else if (path.equals("/lelink-feedback") && refusedFeedbacks.contains(feedbacks.incrementAndGet())) {
            write(client, "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n", null);
        } else {
            // connect, feedback and anything else the TV takes without a word
            ok(client, null);
        }
    }

    /**
     * Answers 401 with a Digest challenge unless the request carries the password: the MD5 of it
     * on /play, a Digest response on /photo.
     */
    private boolean refused(Socket client, String method, String path, Map<String, String> headers) throws IOException {
        String pw = password;
        if (pw == null) {
            return false;
        }
        String auth = headers.get("authorization");
        if (auth != null && path.equals("/play") && auth.equals(md5(pw))) {
            return false;
        }
        if (auth != null && nonce != null) {
            String user = field(auth, "username");
            String ha1 = md5(user + ":" + field(auth, "realm") + ":" + pw);
            if (auth.contains(md5(ha1 + ":" + nonce + ":" + md5(method + ":" + path)))) {
                return false;
            }
        }
        // No "0" in it: the phone reads a reply holding "200" anywhere as a success.
        nonce = Long.toHexString(System.nanoTime()).replace('0', 'g');
        write(client, "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n"
                + "WWW-Authenticate: Digest realm=\"StandInTV\", nonce=\"" + nonce + "\"\r\n\r\n", null);
        return true;
    }

    private static String field(String auth, String name) {
        int start = auth.indexOf(name + "=\"");
        return start < 0 ? "" : auth.substring(start + name.length() + 2, auth.indexOf('"', start + name.length() + 2));
    }

    private void fetchAndPlay(String url) {
        pushEvent("<key>state</key><string>loading</string>");
        try (InputStream media = new URL(url).openStream()) {
            int total = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = media.read(buffer)) > 0; ) {
                total += n;
            }
            fetchedBytes = total;
        } catch (IOException e) {
            fetchedBytes = 0;
            pushEvent("<key>state</key><string>error</string>");
            return;
        }
        playing = true;
        pushEvent("<key>state</key><string>playing</string>");
        pushEvent("<key>Duration</key><integer>" + duration + "</integer><key>Position</key><integer>"
                + Math.max(position, 1) + "</integer>");
    }

    void pushEvent(String entries) {
        byte[] plist = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + entries
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8);
        for (Socket channel : eventChannels) {
            try {
                write(channel, "POST /event HTTP/1.1\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: "
                        + plist.length + "\r\n\r\n", plist);
            } catch (IOException e) {
                eventChannels.remove(channel);
            }
        }
    }

    /**
     * Reads what the phone sends on the event channel (answers to events, heartbeats) until it
     * closes.
     */
    private void readEventChannel(Socket channel, InputStream in) {
        try {
            String head;
            while ((head = readHead(in)) != null) {
                int at = head.toLowerCase().indexOf("content-length:");
                int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf("\r\n", at)).trim());
                readBody(in, length);
                if (head.startsWith("POST /heartbeat")) {
                    requests.add("POST /heartbeat");
                }
            }
        } catch (IOException e) {
            // closed
        }
        eventChannels.remove(channel);
    }

    private static Map<String, String> parameters(String text) {
        Map<String, String> params = new HashMap<String, String>();
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                params.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return params;
    }

    static void ok(Socket client, byte[] body) throws IOException {
        write(client, "HTTP/1.1 200 OK\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n", body);
    }

    static void write(Socket socket, String head, byte[] body) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (head.size() >= 4 && head.toString().endsWith("\r\n\r\n")) {
                return head.toString("UTF-8");
            }
        }
        return null;
    }

    static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
        return body;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops answering: unregisters the service and closes both ports and their connections.
     */
    @Override
    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
        lelinkServer.close();
        airplayServer.close();
        for (Socket socket : clients) {
            socket.close();
        }
    }
}
