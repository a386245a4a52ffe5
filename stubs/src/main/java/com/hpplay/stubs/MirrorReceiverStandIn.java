// Stand-in for a Lelink receiver's mirror side: takes the phone's mirror session, reads its video stream and counts its RTP audio.
package com.hpplay.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on one control port for the phone's mirror session, requests HTTP/1.1 style with XML
 * plist bodies: GET /info (answers the screen's "width", "height" and "model"), POST /mirror-setup
 * ("type" video: keeps the "streamKey" and answers the "dataPort" of a new video socket; "type"
 * audio: answers the "audioPort" of a UDP socket), /record, /feedback and /teardown. The video
 * socket takes packets of a 128-byte little-endian header (int payload size, short type: 1 codec
 * config, 0 frame) and the payload: the avcC record, or a big-endian NAL length and the NAL unit,
 * whose key frames come AES-128-ECB encrypted with the stream key on 16 * ((size - 5) / 32) bytes
 * after the NAL header byte; they are decrypted here. The UDP socket counts RTP packets (version
 * 2, payload type 96).
 */
public class MirrorReceiverStandIn implements Closeable {
    private static final Pattern ENTRY = Pattern.compile("<key>([^<]*)</key>\\s*<(\\w+)>([^<]*)</\\2>");
    private final ServerSocket control;
    private final int width;
    private final int height;
    private final String model;
    private final List<Closeable> open = new CopyOnWriteArrayList<Closeable>();
    /**
     * Request lines in the order they came ("GET /info", "POST /mirror-setup video", ...).
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * The avcC records received.
     */
    public final List<byte[]> configs = new CopyOnWriteArrayList<byte[]>();
    /**
     * Key frame NAL units, decrypted.
     */
    public final List<byte[]> keyFrames = new CopyOnWriteArrayList<byte[]>();
    public final AtomicInteger frames = new AtomicInteger();
    public final AtomicInteger audioPackets = new AtomicInteger();
    /**
     * While set, the video stream is left unread, as by a receiver on a slow network.
     */
    public volatile boolean stalled;
    private volatile byte[] streamKey;
    private volatile float[] frameSize;

    public MirrorReceiverStandIn(InetAddress address, int width, int height, String model) throws IOException {
        this.width = width;
        this.height = height;
        this.model = model;
        control = new ServerSocket(0, 50, address);
        open.add(control);
        accept(control, false);
    }

    public int getPort() {
        return control.getLocalPort();
    }

    /**
     * The width and height the last frame header gave.
     */
    public float[] getFrameSize() {
        return frameSize;
    }

    private void accept(final ServerSocket server, final boolean video) {
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        open.add(client);
                        if (video) {
                            readVideo(client.getInputStream());
                        } else {
                            serve(client);
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "MirrorReceiverStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(final Socket client) {
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    String head;
                    while ((head = ReceiverStandIn.readHead(in)) != null) {
                        int at = head.toLowerCase().indexOf("content-length:");
                        int length = at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf("\r\n", at)).trim());
                        byte[] body = new byte[length];
                        new DataInputStream(in).readFully(body);
                        String[] line = head.split(" ", 3);
                        String text = new String(body, StandardCharsets.UTF_8);
                        if (!passThrough(client.getOutputStream(), line[1], text)) {
                            answer(client.getOutputStream(), line[0] + " " + line[1], plist(text));
                        }
                    }
                } catch (IOException e) {
                    // the phone closed the session
                }
            }
        });
    }

    /**
     * A request for another side of the receiver on the same port (ConferenceReceiverStandIn's
     * pass-through); false leaves it to the mirror side.
     */
    protected boolean passThrough(OutputStream out, String path, String body) throws IOException {
        return false;
    }

    private void answer(OutputStream out, String request, Map<String, String> body) throws IOException {
        String reply = "";
        if (request.equals("GET /info")) {
            reply = "<key>width</key><integer>" + width + "</integer><key>height</key><integer>" + height
                    + "</integer><key>model</key><string>" + model + "</string>";
        } else if (request.equals("POST /mirror-setup") && "video".equals(body.get("type"))) {
            streamKey = Base64.getMimeDecoder().decode(body.get("streamKey"));
            ServerSocket data = new ServerSocket(0, 1, control.getInetAddress());
            open.add(data);
            accept(data, true);
            reply = "<key>dataPort</key><integer>" + data.getLocalPort() + "</integer>";
        } else if (request.equals("POST /mirror-setup")) {
            final DatagramSocket audio = new DatagramSocket(0, control.getInetAddress());
            open.add(audio);
            daemon(new Runnable() {
                @Override
                public void run() {
                    countAudio(audio);
                }
            });
            reply = "<key>audioPort</key><integer>" + audio.getLocalPort() + "</integer>";
        }
        requests.add(request + (body.containsKey("type") ? " " + body.get("type") : ""));
        byte[] plist = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + reply
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(plist);
            out.flush();
        }
    }

    private void readVideo(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[128];
        while (true) {
            while (stalled) {
                LockSupport.parkNanos(10000000L);
            }
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int size = fields.getInt(0);
            byte[] payload = new byte[size];
            in.readFully(payload);
            frameSize = new float[]{fields.getFloat(16), fields.getFloat(20)};
            if (fields.getShort(4) == 1) {
                configs.add(payload);
                continue;
            }
            frames.incrementAndGet();
            byte[] nal = Arrays.copyOfRange(payload, 4, size);
            if ((nal[0] & 0x1f) == 5) {
                keyFrames.add(decrypt(nal, 16 * ((size - 5) / 32)));
            }
        }
    }

    private byte[] decrypt(byte[] nal, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(streamKey, "AES"));
            cipher.doFinal(nal, 1, length, nal, 1);
            return nal;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void countAudio(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                if (packet.getLength() > 12 && (buffer[0] & 0xff) == 0x80 && buffer[1] == 96) {
                    audioPackets.incrementAndGet();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private static Map<String, String> plist(String xml) {
        Map<String, String> entries = new HashMap<String, String>();
        Matcher matcher = ENTRY.matcher(xml);
        while (matcher.find()) {
            entries.put(matcher.group(1), matcher.group(3).trim());
        }
        return entries;
    }

    /**
     * Closes the control port, the video and audio sockets and every connection.
     */
    @Override
    public void close() throws IOException {
        for (Closeable closeable : open) {
            closeable.close();
        }
    }
}
