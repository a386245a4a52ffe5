/*
 * The stored request and callback are kept apart from the running channel. start() snapshots them
 * and stores a new socket under the lock. A reader thread then connects, runs the optional
 * handshake and reads the upgrade reply, then starts a beat thread on the same socket. Both
 * threads loop only while the volatile socket field is still theirs, so stop() ends them by
 * clearing the field and closing.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The event channel to a new Lelink receiver. send() keeps the upgrade request and its callback;
 * start() connects (running the encrypted handshake first when made with a session id), writes
 * the request, hands the upgrade reply to the callback, then answers each event the receiver
 * pushes with 200 and hands the callback its body (a plist); a heartbeat goes every 10 s.
 * stop() closes the channel.
 */
public class HeartbeatClient {
    private static final String TAG = "HeartbeatClient";
    private final String ip;
    private final int port;
    private final String sessionId;
    private final String option;
    private ResponseCallback callback;
    private byte[] request;
    private volatile Socket socket;

    public HeartbeatClient(String ip, int port) {
        this(ip, port, null, null);
    }

    public HeartbeatClient(String ip, int port, String sessionId, String option) {
        this.ip = ip;
        this.port = port;
        this.sessionId = sessionId;
        this.option = option;
    }

    /**
     * send() only stores the values; nothing is sent until start(), and a running channel keeps
     * the values it started with.
     */
    public synchronized void send(ResponseCallback callback, byte[] request) {
        this.callback = callback;
        this.request = request;
    }

    public synchronized void start() {
        // start() does nothing while a channel is running, or before send() has given a request.
        if (socket != null || request == null) {
            return;
        }
        final Socket s = new Socket();
        // The socket is stored here rather than inside the thread, so a stop() right after start()
        // can still close it.
        socket = s;
        final ResponseCallback cb = callback;
        final byte[] req = request;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(ip, port), Heartbeat.INTERVAL_MS);
                    if (sessionId != null) {
                        // The handshake runs on the socket before the upgrade request. Any answer
                        // but "success" (such as "603") ends the thread through the IOException.
                        String result = MirrorDevice.handshake(s, sessionId, option);
                        if (!"success".equals(result)) {
                            throw new IOException("handshake: " + result);
                        }
                    }
                    Heartbeat.write(s, req);
                    InputStream in = s.getInputStream();
                    cb.onResult(new String(MirrorDevice.readReply(in)[0]));
                    // Heartbeats begin only after the upgrade reply has arrived.
                    startBeating(s);
                    while (socket == s) {
                        byte[][] event = MirrorDevice.readReply(in);
                        Heartbeat.write(s, Heartbeat.OK);
                        cb.onResult(new String(event[1], "UTF-8"));
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, "event channel closed: " + e.getMessage());
                }
            }
        }, "HeartbeatClient-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void startBeating(final Socket s) {
        Thread beat = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (socket == s) {
                        // The thread sleeps first, so the first heartbeat goes out 10 s after the
                        // upgrade. After stop() the thread ends at its next wake, when the write
                        // on the closed socket throws.
                        Thread.sleep(Heartbeat.INTERVAL_MS);
                        Heartbeat.write(s, Heartbeat.HEARTBEAT);
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "heartbeat ended: " + e.getMessage());
                }
            }
        }, "HeartbeatClient-beat-" + port);
        beat.setDaemon(true);
        beat.start();
    }

    public synchronized void stop() {
        Socket s = socket;
        // Clearing the field ends both loops, and closing the socket unblocks the reader's read.
        // The stored request stays, so start() can open the channel again.
        socket = null;
        Heartbeat.close(s, TAG);
    }
}
