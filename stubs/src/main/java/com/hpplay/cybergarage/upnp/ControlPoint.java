// UPnP replacement (stands in for the CyberLink classes): SSDP search and NOTIFY listening, device descriptions, GENA subscriptions and their event server.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.http.HTTP;
import com.hpplay.cybergarage.upnp.device.DeviceChangeListener;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPoint {
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final List<DeviceChangeListener> deviceListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    private MulticastSocket searchSocket;
    private MulticastSocket notifySocket;
    private ServerSocket eventServer;
    private final String bindAddress;

    public ControlPoint() {
        this(null);
    }

    /** Searches and listens only on the interface that holds bindAddress; null means every interface. */
    public ControlPoint(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.remove(listener);
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    /** Opens the search socket, joins the SSDP group to hear NOTIFY and searches once; false if a socket fails. */
    public synchronized boolean start() {
        try {
            searchSocket = new MulticastSocket(0);
            notifySocket = new MulticastSocket(SSDP_PORT);
            InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(SSDP_ADDRESS), 0);
            for (NetworkInterface nif : interfaces()) {
                try {
                    notifySocket.joinGroup(group, nif);
                } catch (IOException e) {
                    // an interface that refuses the group is skipped
                }
            }
            receive(searchSocket);
            receive(notifySocket);
            search();
            return true;
        } catch (IOException e) {
            stop();
            return false;
        }
    }

    public synchronized void stop() {
        if (searchSocket != null) {
            searchSocket.close();
            searchSocket = null;
        }
        if (notifySocket != null) {
            notifySocket.close();
            notifySocket = null;
        }
        if (eventServer != null) {
            try {
                eventServer.close();
            } catch (IOException e) {
                // closing anyway
            }
            eventServer = null;
        }
        // Devices are dropped without any deviceRemoved call, and no UNSUBSCRIBE is sent for open
        // subscriptions, whereas CyberLink's stop() unsubscribes first.
        devices.clear();
    }

    /** Sends an M-SEARCH for media renderers on each interface it uses. */
    public void search() {
        MulticastSocket socket = searchSocket;
        if (socket == null) {
            return;
        }
        // ST is always MediaRenderer:1, so only media renderers answer, while CyberLink's search()
        // with no argument asks for upnp:rootdevice.
        byte[] data = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 3\r\nST: " + SEARCH_TARGET + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        for (NetworkInterface nif : interfaces()) {
            try {
                socket.setNetworkInterface(nif);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
            } catch (IOException e) {
                // try the next interface
            }
        }
    }

    private List<NetworkInterface> interfaces() {
        List<NetworkInterface> list = new ArrayList<NetworkInterface>();
        try {
            if (bindAddress != null) {
                NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(bindAddress));
                if (nif != null) {
                    list.add(nif);
                }
                return list;
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && (nif.supportsMulticast() || nif.isLoopback())) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            list.add(nif);
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // no interfaces
        }
        return list;
    }

    private void receive(final DatagramSocket socket) {
        Thread thread = new Thread("SSDPReceiver") {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        handle(new SSDPPacket(packet.getData(), packet.getLength()));
                    } catch (Exception e) {
                        // closed, or a packet that could not be read
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(SSDPPacket packet) throws Exception {
        String udn = packet.getUDN();
        if (udn.isEmpty() || !(packet.isSearchResponse() || packet.isNotify())) {
            return;
        }
        if (packet.isNotify() && "ssdp:byebye".equalsIgnoreCase(packet.getNTS())) {
            Device gone = devices.remove(udn);
            if (gone != null) {
                for (DeviceChangeListener listener : deviceListeners) {
                    listener.deviceRemoved(gone);
                }
            }
            return;
        }
        if (devices.containsKey(udn) || packet.getLocation().isEmpty()
                || (packet.isNotify() && !SEARCH_TARGET.equals(packet.getHeader("NT")))) {
            return;
        }
        Node root = UPnP.getXMLParser().parse(new URL(packet.getLocation()));
        Node deviceNode = root.getNode("device");
        if (deviceNode == null) {
            return;
        }
        Device device = new Device(root, deviceNode);
        device.setSSDPPacket(packet);
        // A device stays in the map until ssdp:byebye or stop(), whereas CyberLink also drops a
        // device whose max-age runs out.
        if (devices.putIfAbsent(udn, device) == null) {
            for (DeviceChangeListener listener : deviceListeners) {
                listener.deviceAdded(device);
            }
        }
    }

    /** GENA SUBSCRIBE to the service's events; they then reach the event listeners. */
    public boolean subscribe(Service service) {
        try {
            URL url = new URL(service.getEventSubURL());
            int port = eventServerPort();
            InetAddress local;
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(url.getHost()), url.getPort() == -1 ? 80 : url.getPort());
                local = probe.getLocalAddress();
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("CALLBACK", "<http://" + local.getHostAddress() + ":" + port + "/evt>");
            headers.put("NT", "upnp:event");
            headers.put("TIMEOUT", "Second-1800");
            HTTP.Message res = HTTP.request("SUBSCRIBE", url.toString(), headers, null);
            String sid = res.getHeader("SID");
            if (res.getStatusCode() != 200 || sid.isEmpty()) {
                return false;
            }
            service.setSID(sid);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean unsubscribe(Service service) {
        if (service.getSID().isEmpty()) {
            return false;
        }
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("SID", service.getSID());
            service.setSID("");
            return HTTP.request("UNSUBSCRIBE", service.getEventSubURL(), headers, null).getStatusCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized int eventServerPort() throws IOException {
        if (eventServer == null) {
            final ServerSocket server = new ServerSocket(0);
            eventServer = server;
            Thread thread = new Thread("GENAEventServer") {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try (Socket socket = server.accept()) {
                            socket.setSoTimeout(5000);
                            HTTP.Message req = HTTP.read(socket.getInputStream());
                            HTTP.write(socket.getOutputStream(), "HTTP/1.1 200 OK", null, null);
                            notifyEvent(req);
                        } catch (Exception e) {
                            // closed, or a bad request
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
        return eventServer.getLocalPort();
    }

    private void notifyEvent(HTTP.Message req) throws Exception {
        if (!req.startLine.startsWith("NOTIFY")) {
            return;
        }
        long seq = Long.parseLong(req.getHeader("SEQ").isEmpty() ? "0" : req.getHeader("SEQ"));
        for (Node property : UPnP.getXMLParser().parse(req.body).getNodes()) {
            for (Node var : property.getNodes()) {
                for (EventListener listener : eventListeners) {
                    listener.eventNotifyReceived(req.getHeader("SID"), seq, var.getName(), var.getValue());
                }
            }
        }
    }
}
