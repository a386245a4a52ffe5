/*
 * Runs the event channel on two daemon threads that share the volatile socket and beating fields.
 * The reader owns each socket it opens; the beat thread writes onto whichever socket is current.
 * Each loop runs only while its field still holds its own socket or thread, so disconnect() stops
 * both by clearing the fields, interrupting and closing.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The reverse (event) channel to a receiver. subscribe() opens it with the upgrade request and
 * hands the upgrade reply to the callback; from then on the receiver sends events as requests,
 * each answered with 200, and the callback gets each event's body (a plist). sendHeartbeat()
 * keeps the channel alive with a heartbeat request every 10 s.
 */
public class Heartbeat {
    private static final String TAG = "Heartbeat";
    static final int INTERVAL_MS = 10000;
    static final byte[] OK = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes();
    static final byte[] HEARTBEAT = "POST /heartbeat HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes();
    private final String ip;
    private final int port;
    private volatile Socket socket;
    private volatile Thread beating;

    public Heartbeat(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void subscribe(final ResponseCallback callback, final byte[] request) {
        // Clearing the fields first makes an earlier reader's loop condition fail, and closing its
        // socket ends its blocked read.
        disconnect();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                // The socket is stored before connecting so disconnect() can close it while the
                // connect or a read is still blocking.
                socket = s;
                try {
                    s.connect(new InetSocketAddress(ip, port), INTERVAL_MS);
                    write(s, request);
                    InputStream in = s.getInputStream();
                    byte[][] reply = MirrorDevice.readReply(in);
                    // Only the upgrade reply's head is passed on, in the platform charset; the
                    // events below pass their body as UTF-8.
                    callback.onResult(new String(reply[0]));
                    while (socket == s) {
                        byte[][] event = MirrorDevice.readReply(in);
                        // The 200 is written before the callback runs, so a slow callback does not
                        // hold up the answer.
                        write(s, OK);
                        callback.onResult(new String(event[1], "UTF-8"));
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, "event channel closed: " + e.getMessage());
                }
            }
        }, "Heartbeat-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    public void sendHeartbeat() {
        // Only one beat thread runs at a time; a call while one is running does nothing.
        if (beating != null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (beating == Thread.currentThread()) {
                        Socket s = socket;
                        // With no open channel the write is skipped but the thread keeps ticking.
                        // The first beat goes out immediately, before the first sleep.
                        if (s != null && s.isConnected()) {
                            write(s, HEARTBEAT);
                        }
                        Thread.sleep(INTERVAL_MS);
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "heartbeat ended: " + e.getMessage());
                }
            }
        }, "Heartbeat-beat-" + port);
        thread.setDaemon(true);
        // The field is set before start() so the loop's first check sees this thread as current.
        beating = thread;
        thread.start();
    }

    public void disconnect() {
        Thread thread = beating;
        // disconnect() interrupts the beat thread, which ends its sleep with InterruptedException,
        // caught above.
        beating = null;
        if (thread != null) {
            thread.interrupt();
        }
        Socket s = socket;
        socket = null;
        close(s, TAG);
    }

    static void close(Socket s, String tag) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.error(tag, e);
            }
        }
    }

    static void write(Socket s, byte[] data) throws IOException {
        // Locking on the socket keeps the reader's 200 answers and the heartbeat requests from
        // interleaving their bytes.
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        }
    }
}
