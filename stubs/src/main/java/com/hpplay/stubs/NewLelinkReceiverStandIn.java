// Stand-in for a new Lelink receiver's side (TXT vv "2"): the plist requests, pushed events, encrypted handshakes and pass-through on its lelinkport.
package com.hpplay.stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the connections on the lelinkport of the ReceiverStandIn it is made with. With htv "1" or
 * "2" a connection may begin with 5-byte-headed frames (little-endian length of the whole frame,
 * then its type): the screen code (type 3: session id ":" code), the hello (type 1) and the phone's
 * payload (type 2), the last two answered by the handshake given (a new one per connection; null
 * refuses and closes). With htv "2" a wrong screen code is answered with a type-4 frame "603".
 * Then HTTP-style requests with plist bodies: /reverse upgrades to the event channel; /play fetches
 * the URL (content-location) as a TV would and pushes loading, playing, duration and position;
 * /playback-info, /pause, /resume, /seek, /set-property (volume), /action (volume increase or
 * decrease), /stop; /passthrough keeps each piece of information (JSON) and answers its kind.
 */
public class NewLelinkReceiverStandIn {
    private static final Pattern TYPE = Pattern.compile("\"type\":(\\d+)");
    private final String htv;
    private final String screenCode;
    private final Supplier<Function<byte[], byte[]>> handshake;
    private final ReceiverStandIn tv;
    /**
     * The pass-through bodies it took, in order.
     */
    public final List<String> infos = new CopyOnWriteArrayList<String>();

    /**
     * Takes over tv's lelinkport: plays on tv's state (getPlayedUrl, getVolume, isPlaying, complete,
     * requests) and pushes events on its event channels.
     */
    public NewLelinkReceiverStandIn(ReceiverStandIn tv, String htv, String screenCode,
                                    Supplier<Function<byte[], byte[]>> handshake) {
        this.tv = tv;
        this.htv = htv;
        this.screenCode = screenCode;
        this.handshake = handshake;
        tv.setNewLelink(this);
    }

    void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            in.mark(5);
            byte[] first = ReceiverStandIn.readBody(in, 5);
            in.reset();
            if (!"0".equals(htv) && first[1] == 0 && first[2] == 0 && first[3] == 0 && !handshake(client, in)) {
                client.close();
                return;
            }
            String head;
            while ((head = ReceiverStandIn.readHead(in)) != null) {
                Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                String body = new String(ReceiverStandIn.readBody(in, length.find() ? Integer.parseInt(length.group(1)) : 0),
                        StandardCharsets.UTF_8);
                String[] line = head.split(" ");
                if (head.startsWith("HTTP/") || tv.eventChannels.contains(client)) {
                    continue; // the phone's answers to events, and its heartbeats
                }
                tv.requests.add(line[0] + " " + line[1]);
                if (line[1].equals("/reverse")) {
                    ReceiverStandIn.write(client, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\n"
                            + "Connection: Upgrade\r\n\r\n", null);
                    tv.eventChannels.add(client);
                } else {
                    answer(client, line[1], body);
                }
            }
        } catch (IOException e) {
            // the phone closed the connection
        }
        tv.eventChannels.remove(client);
    }

    private boolean handshake(Socket client, InputStream in) throws IOException {
        byte[] code = readFrame(in);
        byte[] hello = readFrame(in);
        if ("2".equals(htv) && !new String(code, 5, code.length - 5, StandardCharsets.UTF_8).endsWith(":" + screenCode)) {
            byte[] refusal = "603".getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[5 + refusal.length];
            frame[0] = (byte) frame.length;
            frame[4] = 4;
            System.arraycopy(refusal, 0, frame, 5, refusal.length);
            ReceiverStandIn.write(client, "", frame);
            return false;
        }
        Function<byte[], byte[]> side = handshake.get();
        byte[] reply = side.apply(hello);
        if (reply == null) {
            return false;
        }
        ReceiverStandIn.write(client, "", reply);
        reply = side.apply(readFrame(in));
        if (reply == null) {
            return false;
        }
        ReceiverStandIn.write(client, "", reply);
        return true;
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = ReceiverStandIn.readBody(in, 5);
        int length = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16 | (head[3] & 0xff) << 24;
        byte[] frame = new byte[length];
        System.arraycopy(head, 0, frame, 0, 5);
        System.arraycopy(ReceiverStandIn.readBody(in, length - 5), 0, frame, 5, length - 5);
        return frame;
    }

    private void answer(Socket client, String path, String body) throws IOException {
        if (path.equals("/play")) {
            tv.playedUrl = value(body, "content-location");
            String start = value(body, "start-position");
            tv.position = start == null ? 0 : Integer.parseInt(start);
            ReceiverStandIn.ok(client, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchAndPlay(tv.playedUrl);
                }
            }, "NewLelinkReceiverStandIn-play").start();
        } else if (path.equals("/playback-info")) {
            ReceiverStandIn.ok(client, plist("<key>duration</key><real>" + tv.duration + ".0</real><key>position</key><real>"
                    + tv.position + ".0</real>"));
        } else if (path.equals("/pause") || path.equals("/resume")) {
            tv.playing = path.equals("/resume");
            ReceiverStandIn.ok(client, null);
            tv.pushEvent("<key>state</key><string>" + (tv.playing ? "playing" : "paused") + "</string>");
        } else if (path.equals("/seek")) {
            tv.position = Integer.parseInt(value(body, "seek-position"));
            ReceiverStandIn.ok(client, null);
        } else if (path.equals("/set-property")) {
            tv.volume = Integer.parseInt(value(body, "value"));
            ReceiverStandIn.ok(client, null);
        } else if (path.equals("/action")) {
            tv.volume += "increase".equals(value(body, "event")) ? 1 : -1;
            ReceiverStandIn.ok(client, null);
        } else if (path.equals("/passthrough")) {
            infos.add(body);
            Matcher type = TYPE.matcher(body);
            ReceiverStandIn.ok(client, ("{\"type\":" + (type.find() ? type.group(1) : "0") + ",\"status\":200}")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            tv.playing = tv.playing && !path.equals("/stop");
            ReceiverStandIn.ok(client, null);
        }
    }

    private void fetchAndPlay(String url) {
        tv.pushEvent("<key>state</key><string>loading</string>");
        try (InputStream media = new URL(url).openStream()) {
            while (media.read(new byte[8192]) > 0) {
                // as a TV buffers it
            }
        } catch (IOException e) {
            tv.pushEvent("<key>state</key><string>error</string>");
            return;
        }
        tv.playing = true;
        tv.pushEvent("<key>state</key><string>playing</string>");
        tv.pushEvent("<key>duration</key><integer>" + tv.duration + "</integer><key>position</key><integer>"
                + Math.max(tv.position, 1) + "</integer>");
    }

    /**
     * The text of key's value in a plist body, null when it has none.
     */
    private static String value(String plist, String key) {
        Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<\\w+>([^<]*)<").matcher(plist);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] plist(String entries) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + entries
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8);
    }
}
