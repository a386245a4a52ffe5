// DLNA renderer stand-in: answers SSDP M-SEARCH on loopback, serves a MediaRenderer description, keeps transport state, position and volume from AVTransport:1 and RenderingControl:1 SOAP actions and sends GENA events to subscribers.
package com.hpplay.stubs;

import com.hpplay.cybergarage.http.HTTP;
import com.hpplay.cybergarage.upnp.Action;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DlnaRendererStandIn {
    private static final String GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final String friendlyName;
    private final String manufacturer;
    private final long durationMs;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final Map<String, String> subscribers = new LinkedHashMap<String, String>();
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private ServerSocket http;
    private MulticastSocket ssdp;
    private NetworkInterface loopback;
    private int seq;

    private String state = "NO_MEDIA_PRESENT";
    private String uri = "";
    private String metadata = "";
    private long positionMs;
    private long playingSince;
    private int volume = 30;
    private boolean mute;

    /** A renderer whose media all last durationMs. */
    public DlnaRendererStandIn(String friendlyName, String manufacturer, long durationMs) {
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.durationMs = durationMs;
    }

    public void start() throws IOException {
        http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        ssdp = new MulticastSocket(SSDP_PORT);
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), 0), loopback);
        ssdp.setNetworkInterface(loopback);
        daemon(this::serveHttp);
        // No ssdp:alive is ever sent, so only an M-SEARCH finds this renderer, while a UPnP device
        // also announces itself with NOTIFY.
        daemon(this::serveSsdp);
    }

    /** Says ssdp:byebye and closes. */
    public void stop() {
        try {
            // One byebye goes out, for the device type only, while a UPnP device sends one for its
            // root device, its UDN and each service type as well.
            sendSsdp("NOTIFY * HTTP/1.1\r\nHOST: " + GROUP + ":" + SSDP_PORT + "\r\nNT: " + DEVICE_TYPE
                    + "\r\nNTS: ssdp:byebye\r\nUSN: " + udn + "::" + DEVICE_TYPE + "\r\n\r\n", InetAddress.getByName(GROUP), SSDP_PORT);
        } catch (IOException e) {
            // closed already
        }
        ssdp.close();
        try {
            http.close();
        } catch (IOException e) {
            // closing anyway
        }
        events.shutdown();
    }

    public String getLocation() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/description.xml";
    }

    public synchronized String getTransportState() {
        position();
        return state;
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    public synchronized long getPositionMs() {
        return position();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized int getSubscriberCount() {
        return subscribers.size();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "DlnaRendererStandIn");
        t.setDaemon(true);
        t.start();
    }

    private void serveSsdp() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                SSDPPacket packet = new SSDPPacket(p.getData(), p.getLength());
                String st = packet.getHeader("ST");
                if (packet.toString().startsWith("M-SEARCH") && (st.equals("ssdp:all") || st.equals(DEVICE_TYPE)
                        || st.equals("upnp:rootdevice") || st.equals(udn))) {
                    // The answer goes out at once, not after the random delay of up to MX seconds
                    // that UPnP asks of a device.
                    sendSsdp("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                            + "\r\nSERVER: Linux UPnP/1.0 DlnaRendererStandIn/1.0\r\nST: " + st + "\r\nUSN: " + udn
                            + (st.equals(udn) ? "" : "::" + st) + "\r\n\r\n", p.getAddress(), p.getPort());
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void sendSsdp(String text, InetAddress to, int port) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ssdp.send(new DatagramPacket(data, data.length, to, port));
    }

    private void serveHttp() {
        while (!http.isClosed()) {
            try (Socket socket = http.accept()) {
                if (http.isClosed()) {
                    break; // accepted while stopping
                }
                socket.setSoTimeout(5000);
                HTTP.Message req = HTTP.read(socket.getInputStream());
                String[] line = req.startLine.split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                String body = "";
                String status = "HTTP/1.1 200 OK";
                if (line[0].equals("GET") && line[1].equals("/description.xml")) {
                    body = description();
                } else if (line[0].equals("GET") && line[1].endsWith("/scpd.xml")) {
                    // Both services get this one SCPD, with no actionList and only Volume, whereas
                    // each UPnP service describes its own actions.
                    body = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><serviceStateTable>"
                            + "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType><allowedValueRange>"
                            + "<minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>"
                            + "</serviceStateTable></scpd>";
                } else if (line[0].equals("POST")) {
                    String soapAction = req.getHeader("SOAPACTION").replace("\"", "");
                    String name = soapAction.substring(soapAction.indexOf('#') + 1);
                    Node call = UPnP.getXMLParser().parse(req.body).getNode("Body").getNode(name);
                    Map<String, String> out = action(name, call);
                    if (out == null) {
                        status = "HTTP/1.1 500 Internal Server Error";
                        // Every failure gets errorCode 401, which UPnP defines as Invalid Action,
                        // even for Play with no URI and a SetVolume that is not a number.
                        body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                                + "</UPnPError></detail></s:Fault>");
                    } else {
                        StringBuilder sb = new StringBuilder("<u:" + name + "Response xmlns:u=\"" + soapAction.substring(0, soapAction.indexOf('#')) + "\">");
                        for (Map.Entry<String, String> e : out.entrySet()) {
                            sb.append('<').append(e.getKey()).append('>').append(Action.escape(e.getValue())).append("</").append(e.getKey()).append('>');
                        }
                        body = envelope(sb.append("</u:").append(name).append("Response>").toString());
                    }
                    headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
                } else if (line[0].equals("SUBSCRIBE") && !req.getHeader("CALLBACK").isEmpty()) {
                    String sid = "uuid:" + UUID.randomUUID();
                    String callback = req.getHeader("CALLBACK").replaceAll("[<>]", "");
                    synchronized (this) {
                        subscribers.put(sid, callback);
                        event(sid, callback);
                    }
                    headers.put("SID", sid);
                    // The timeout is never enforced, so a subscriber stays until UNSUBSCRIBE,
                    // unlike GENA, where an unrenewed subscription expires.
                    headers.put("TIMEOUT", "Second-1800");
                } else if (line[0].equals("UNSUBSCRIBE")) {
                    synchronized (this) {
                        subscribers.remove(req.getHeader("SID"));
                    }
                } else {
                    status = "HTTP/1.1 404 Not Found";
                }
                HTTP.write(socket.getOutputStream(), status, headers, body);
            } catch (Exception e) {
                // closed, or a bad request
            }
        }
    }

    private String description() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE_TYPE
                + "</deviceType><friendlyName>" + Action.escape(friendlyName) + "</friendlyName><manufacturer>"
                + Action.escape(manufacturer) + "</manufacturer><manufacturerURL>http://127.0.0.1/</manufacturerURL>"
                + "<modelName>StandIn Renderer</modelName><UDN>" + udn + "</UDN><serviceList>");
        for (String type : new String[]{AVT, RC}) {
            String path = type.equals(AVT) ? "/AVTransport" : "/RenderingControl";
            sb.append("<service><serviceType>").append(type).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
                    .append(path.substring(1)).append("</serviceId><SCPDURL>").append(path).append("/scpd.xml</SCPDURL><controlURL>")
                    .append(path).append("/control</controlURL><eventSubURL>").append(path).append("/event</eventSubURL></service>");
        }
        return sb.append("</serviceList></device></root>").toString();
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + content + "</s:Body></s:Envelope>";
    }

    /** Runs one action; its output arguments, or null for an unknown action or a bad argument. */
    private synchronized Map<String, String> action(String name, Node call) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        String oldState = getTransportState();
        // InstanceID is not read, so every instance id acts on the one transport.
        switch (name) {
            case "SetAVTransportURI":
                uri = call.getNodeValue("CurrentURI");
                metadata = call.getNodeValue("CurrentURIMetaData");
                positionMs = 0;
                state = "STOPPED";
                break;
            case "Play":
                if (uri.isEmpty()) {
                    return null;
                }
                if (!state.equals("PLAYING")) {
                    playingSince = System.currentTimeMillis();
                }
                state = "PLAYING";
                break;
            case "Pause":
                positionMs = position();
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                positionMs = 0;
                state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                break;
            case "Seek":
                // Unit is not read, so Target is always taken as a time with its fraction dropped,
                // though AVTransport also allows units such as TRACK_NR.
                positionMs = Math.min(durationMs, seconds(call.getNodeValue("Target")) * 1000);
                playingSince = System.currentTimeMillis();
                break;
            case "GetPositionInfo":
                out.put("Track", "1");
                out.put("TrackDuration", time(uri.isEmpty() ? 0 : durationMs));
                out.put("TrackMetaData", metadata);
                out.put("TrackURI", uri);
                out.put("RelTime", time(position()));
                out.put("AbsTime", time(position()));
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                break;
            case "GetMediaInfo":
                out.put("NrTracks", uri.isEmpty() ? "0" : "1");
                out.put("MediaDuration", time(uri.isEmpty() ? 0 : durationMs));
                out.put("CurrentURI", uri);
                out.put("CurrentURIMetaData", metadata);
                break;
            case "GetVolume":
                out.put("CurrentVolume", Integer.toString(volume));
                break;
            case "SetVolume":
                try {
                    // Channel is not read, so volume and mute apply to every channel.
                    volume = Math.max(0, Math.min(100, Integer.parseInt(call.getNodeValue("DesiredVolume"))));
                } catch (NumberFormatException e) {
                    return null;
                }
                break;
            case "GetMute":
                out.put("CurrentMute", mute ? "1" : "0");
                break;
            case "SetMute":
                mute = "1".equals(call.getNodeValue("DesiredMute")) || "true".equals(call.getNodeValue("DesiredMute"));
                break;
            case "GetVolumeDBRange":
                out.put("MinValue", "-15360");
                out.put("MaxValue", "0");
                break;
            default:
                return null;
        }
        // a new URI alone is no event: the state it leaves is reported with the next Play
        if (!oldState.equals(state) && !name.equals("SetAVTransportURI")) {
            for (Map.Entry<String, String> e : subscribers.entrySet()) {
                event(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** The position now; a playing item that reached its end is stopped. */
    private long position() {
        if (state.equals("PLAYING")) {
            long now = System.currentTimeMillis();
            positionMs += now - playingSince;
            playingSince = now;
            if (positionMs >= durationMs) {
                positionMs = durationMs;
                state = "STOPPED";
                for (Map.Entry<String, String> e : subscribers.entrySet()) {
                    event(e.getKey(), e.getValue());
                }
            }
        }
        return positionMs;
    }

    /** Queues a LastChange event with the current transport state for one subscriber. */
    private void event(final String sid, final String callback) {
        // LastChange carries only TransportState, and volume or mute changes send no event,
        // whereas RenderingControl reports them through its own LastChange.
        final String lastChange = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                + "<TransportState val=\"" + state + "\"/></InstanceID></Event>";
        final int eventSeq = seq++;
        events.execute(() -> {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
            headers.put("NT", "upnp:event");
            headers.put("NTS", "upnp:propchange");
            headers.put("SID", sid);
            headers.put("SEQ", Integer.toString(eventSeq));
            try {
                HTTP.request("NOTIFY", callback, headers, "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
                        + "<e:property><LastChange>" + Action.escape(lastChange) + "</LastChange></e:property></e:propertyset>");
            } catch (IOException e) {
                // the subscriber is gone
            }
        });
    }

    private static long seconds(String time) {
        long s = 0;
        for (String part : time.split("\\.")[0].split(":")) {
            s = s * 60 + Long.parseLong(part.trim());
        }
        return s;
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
