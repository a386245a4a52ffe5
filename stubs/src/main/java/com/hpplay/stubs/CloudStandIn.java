// Stand-in for the cloud: HTTP on loopback with the licence check (always refusing), receiver status, device lists, pin codes, usage reports and cloud pushes (forwarded to ImServerStandIn).
package com.hpplay.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on 127.0.0.1:
 * POST /auth: refuses every key, {"status":402} for a blocked key, else {"status":401};
 * POST /tv/status: {"status":200,"data":[{"u":..,"online":0|1}]} for the uids in "u", online
 * only when set so through setOnline;
 * POST /report: records the report, {"status":200};
 * /device/get, /device/add, /device/delete: each user's ("uid") device list, kept in memory:
 * get answers {"status":200,"data":{"tvs":[item,..]}}, add and delete take "tvs"
 * ([{"u":..,"name":..}]) and answer {"status":200,"data":{"msg":"success"}}; all answer 500
 * while setDeviceListDown(true);
 * /pincode: the receivers added with addReceiver whose pin is "pin" (begins with it when
 * "fuzzy" is "1"), as {"status":200,"data":{"tvs":[item,..]}}.
 * An item is {"u","name","ip","port","airplay","pin"} as the receiver told addReceiver, or
 * {"u","name"} for one it never did.
 * POST /PushUrl: a cloud push or control, forwarded to the IM server given to setImServer,
 * answering as it does ("200", or "404" when the receiver is not logged in there).
 * Every request is kept, path and form, for whoever runs it to read.
 */
public class CloudStandIn implements Closeable {
    private static final Pattern ITEM = Pattern.compile("\\{\"u\":\"([^\"]*)\"(?:,\"name\":\"([^\"]*)\")?\\}");
    private final HttpServer server;
    private final Set<String> blockedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> online = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, String> receivers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> pins = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> deviceLists = new ConcurrentHashMap<String, Map<String, String>>();
    private volatile boolean deviceListDown;
    private volatile ImServerStandIn imServer;
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * "http://127.0.0.1:port", the root to point the SDK's cloud addresses at.
     */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void block(String appKey) {
        blockedKeys.add(appKey);
    }

    public void setOnline(String uid, boolean isOnline) {
        online.put(uid, isOnline);
    }

    /**
     * A receiver as it tells the cloud about itself: where it listens and its pin code.
     */
    public void addReceiver(String uid, String name, String ip, int port, int airplayPort, String pin) {
        receivers.put(uid, "{\"u\":\"" + uid + "\",\"name\":\"" + name + "\",\"ip\":\"" + ip + "\",\"port\":" + port
                + ",\"airplay\":\"" + airplayPort + "\",\"pin\":\"" + pin + "\"}");
        pins.put(uid, pin);
    }

    public void setImServer(ImServerStandIn imServer) {
        this.imServer = imServer;
    }

    public void setDeviceListDown(boolean down) {
        deviceListDown = down;
    }

    /**
     * Puts a receiver given to addReceiver on a user's device list.
     */
    public void addToDeviceList(String user, String uid) {
        devices(user).put(uid, receivers.get(uid));
    }

    /**
     * The uids on a user's device list.
     */
    public Set<String> deviceList(String user) {
        return devices(user).keySet();
    }

    private Map<String, String> devices(String user) {
        return deviceLists.computeIfAbsent(String.valueOf(user), k -> new LinkedHashMap<String, String>());
    }

    /**
     * How many requests went to path.
     */
    public int count(String path) {
        int n = 0;
        for (String request : requests) {
            if (request.startsWith(path + "?")) {
                n++;
            }
        }
        return n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parse(body.isEmpty() && query != null ? query : body);
        requests.add(path + "?" + form);
        String answer;
        if (path.equals("/auth")) {
            answer = "{\"status\":" + (blockedKeys.contains(form.get("appid")) ? 402 : 401) + ",\"msg\":\"refused\"}";
        } else if (path.equals("/tv/status")) {
            StringBuilder data = new StringBuilder();
            for (String uid : String.valueOf(form.get("u")).split(",")) {
                data.append(data.length() > 0 ? "," : "").append("{\"u\":\"").append(uid)
                        .append("\",\"online\":").append(Boolean.TRUE.equals(online.get(uid)) ? 1 : 0).append("}");
            }
            answer = "{\"status\":200,\"data\":[" + data + "]}";
        } else if (path.equals("/PushUrl")) {
            answer = imServer == null ? "404" : imServer.cast(form);
        } else if (path.equals("/report")) {
            answer = "{\"status\":200}";
        } else if (path.startsWith("/device/") && deviceListDown) {
            answer = "{\"status\":500}";
        } else if (path.equals("/device/get")) {
            answer = "{\"status\":200,\"data\":{\"tvs\":[" + String.join(",", devices(form.get("uid")).values()) + "]}}";
        } else if (path.equals("/device/add") || path.equals("/device/delete")) {
            Matcher item = ITEM.matcher(String.valueOf(form.get("tvs")));
            Map<String, String> list = devices(form.get("uid"));
            synchronized (list) {
                while (item.find()) {
                    if (path.endsWith("add")) {
                        list.put(item.group(1), receivers.getOrDefault(item.group(1),
                                "{\"u\":\"" + item.group(1) + "\",\"name\":\"" + item.group(2) + "\"}"));
                    } else {
                        list.remove(item.group(1));
                    }
                }
            }
            answer = "{\"status\":200,\"data\":{\"msg\":\"success\"}}";
        } else if (path.equals("/pincode")) {
            StringBuilder data = new StringBuilder();
            String pin = String.valueOf(form.get("pin"));
            for (Map.Entry<String, String> entry : pins.entrySet()) {
                if (entry.getValue().equals(pin) || "1".equals(form.get("fuzzy")) && entry.getValue().startsWith(pin)) {
                    data.append(data.length() > 0 ? "," : "").append(receivers.get(entry.getKey()));
                }
            }
            answer = "{\"status\":200,\"data\":{\"tvs\":[" + data + "]}}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
