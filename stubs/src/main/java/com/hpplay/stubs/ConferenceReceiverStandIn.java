// Stand-in for a conference receiver: the pass-through (staff, device lists, actions) and the mirror session on one port.
package com.hpplay.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MirrorReceiverStandIn that also takes POST /passthrough on its port, JSON {"type", "sid",
 * "data"}: the device list (type 8, data [devices, mode]) is answered {"type":8,"status":N} with
 * the status set (200 unless told otherwise); the staff (type 7) {"type":7,"status":200}, or once,
 * when actions were given, the receiver's actions {"type":9,"data":actions} instead.
 */
public class ConferenceReceiverStandIn extends MirrorReceiverStandIn {
    private static final Pattern TYPE = Pattern.compile("\"type\":(\\d+)");
    /**
     * The pass-through bodies it took, in order.
     */
    public final List<String> infos = new CopyOnWriteArrayList<String>();
    public volatile int status = 200;
    /**
     * A JSON array of {"status","extra","ip"} answering the next staff.
     */
    public volatile String actions;

    public ConferenceReceiverStandIn(InetAddress address, int width, int height, String model) throws IOException {
        super(address, width, height, model);
    }

    @Override
    protected boolean passThrough(OutputStream out, String path, String body) throws IOException {
        if (!path.equals("/passthrough")) {
            return false;
        }
        infos.add(body);
        Matcher type = TYPE.matcher(body);
        String kind = type.find() ? type.group(1) : "0";
        String reply = "{\"type\":" + kind + ",\"status\":" + ("8".equals(kind) ? status : 200) + "}";
        if ("7".equals(kind) && actions != null) {
            reply = "{\"type\":9,\"data\":" + actions + "}";
            actions = null;
        }
        byte[] json = reply.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + json.length
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(json);
            out.flush();
        }
        return true;
    }
}
