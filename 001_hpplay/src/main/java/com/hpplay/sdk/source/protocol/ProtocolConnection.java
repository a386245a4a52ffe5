/*
 * open() binds a server socket and runs an accept thread. Each accepted caller gets its own daemon
 * thread, which reads whole requests and answers them. The volatile server field marks the live
 * socket: close() clears and closes it, which ends the accept loop and stops keep-alive callers
 * after their current answer.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The phone's side of a distributed mirror: the port every receiver is told in its video setup
 * and calls back on. Each request gets "200 OK" with the phone's clock (X-LeLink-Time, ms) so
 * receivers can time the stream; keepAlive false closes a caller after one answer. A port that
 * cannot be opened is reported to the listener as 211010/211011.
 */
public class ProtocolConnection {
    private static final String TAG = "ProtocolConnection";
    private final ILelinkPlayerListener listener;
    private final String localIp;
    private final int port;
    private final boolean keepAlive;
    private volatile ServerSocket server;

    public ProtocolConnection(ILelinkPlayerListener listener, String localIp, int port, boolean keepAlive) {
        this.listener = listener;
        this.localIp = localIp;
        this.port = port;
        this.keepAlive = keepAlive;
    }

    public void open() {
        try {
            final ServerSocket s = new ServerSocket();
            // This must come before bind to take effect; it lets the port be bound again while an
            // earlier socket on it lingers.
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(localIp), port));
            server = s;
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Accept errors are logged while the socket is still open, and the loop
                    // retries. After close() the field no longer matches and the loop ends.
                    while (server == s) {
                        try {
                            serve(s.accept());
                        } catch (IOException e) {
                            Logger.debug(TAG, "closed: " + e.getMessage());
                        }
                    }
                }
            }, TAG + "-" + port);
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            Logger.error(TAG, e);
            if (listener != null) {
                // A resolve or bind failure leaves server null, so close() then does nothing.
                listener.onError(211010, 211011);
            }
        }
    }

    private void serve(final Socket client) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    do {
                        // The full request is consumed, head and Content-Length body, so the next
                        // read starts at the next request; its content is ignored.
                        MirrorDevice.readReply(in);
                        out.write(("HTTP/1.1 200 OK\r\nX-LeLink-Time: " + System.currentTimeMillis()
                                + "\r\nContent-Length: 0\r\n\r\n").getBytes());
                        out.flush();
                    } while (keepAlive && server != null);
                } catch (IOException e) {
                    Logger.debug(TAG, "caller left: " + e.getMessage());
                } finally {
                    try {
                        // The client is closed on every exit path, including after a single answer
                        // when keepAlive is false.
                        client.close();
                    } catch (IOException e) {
                        Logger.debug(TAG, e.getMessage());
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        ServerSocket s = server;
        // Clearing the field before closing means the accept loop sees the change once close()
        // makes accept() throw.
        server = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }
}
