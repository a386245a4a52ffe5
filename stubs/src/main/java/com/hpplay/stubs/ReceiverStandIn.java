// Stand-in for a Lelink receiver (a TV): advertises _leboremote._tcp.local. over mDNS and listens on its ports.
package com.hpplay.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Registers one receiver on address with the TXT keys the browse code reads: "u" (uid),
 * "lelinkport" and "airplay" (its two listening ports), "version" ("3.0" unless txt gives one),
 * plus whatever else txt holds ("channel", "vv", ...). Both ports accept connections until close().
 */
public class ReceiverStandIn implements Closeable {
    public static final String SERVICE_TYPE = "_leboremote._tcp.local.";
    private final ServerSocket lelinkServer;
    private final ServerSocket airplayServer;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final JmDNS jmdns;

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

    public int getLelinkPort() {
        return lelinkServer.getLocalPort();
    }

    public int getAirplayPort() {
        return airplayServer.getLocalPort();
    }

    private void accept(final ServerSocket server) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        clients.add(server.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "ReceiverStandIn-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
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
