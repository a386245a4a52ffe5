/*
 * Runs the IM connection on background daemon threads. connect() starts one loop thread; each pass
 * opens a socket, sends the auth frame, starts a heartbeat thread and reads frames until an error
 * or disconnect(). The volatile socket field is the shared state: the heartbeat and reader threads
 * stop once it no longer holds their own socket. Every callback, onConnected included, runs on the
 * loop thread, and onConnected runs before auth is sent.
 */
package com.hpplay.sdk.source.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The IM channel to the cloud: one TCP connection carrying frames of a fixed head (type byte,
 * version byte, timestamp long, data id long, data length int, big-endian) and UTF-8 data.
 * Types: 1 auth (the client's {"uid","appid","token"}), 2 auth accepted, 3 heartbeat (both ways,
 * every 30 s from the client), 4 message (data {"opt": long, "data": text} handed to onMessage),
 * 5 simple message. Every frame is also handed to onMessageAll. A lost connection is retried
 * every 5 s until disconnect().
 */
public abstract class BaseMessageClient {
    private static final String TAG = "BaseMessageClient";
    public static final int TYPE_AUTH = 1;
    public static final int TYPE_AUTH_OK = 2;
    public static final int TYPE_HEARTBEAT = 3;
    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_SIMPLE = 5;
    private static final int HEARTBEAT_MS = 30000;
    private static final int RETRY_MS = 5000;
    private final String host;
    private final int port;
    private final String uid;
    private final String appId;
    private final String token;
    /**
     * Read by the loop and reader threads; only disconnect() clears it.
     */
    private volatile boolean running;
    private volatile Socket socket;
    /**
     * Changed only inside send's lock, so frames get ids 1, 2, 3 and so on across all sessions.
     */
    private long dataId;

    public BaseMessageClient(String host, int port, String uid, String appId, String token) {
        this.host = host;
        this.port = port;
        this.uid = uid;
        this.appId = appId;
        this.token = token;
    }

    /**
     * Synchronized, so two calls cannot start two loops. A call while running does nothing, and a
     * call after disconnect() starts a new loop.
     */
    public synchronized void connect() {
        if (running) {
            return;
        }
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first pass reports onConnected(false) and every later pass reports true.
                boolean reconnect = false;
                while (running) {
                    session(reconnect);
                    reconnect = true;
                    try {
                        // The 5 s pause follows every session end, a failed connect included. An
                        // interrupt ends the loop thread.
                        Thread.sleep(RETRY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "IM-" + host);
        thread.setDaemon(true);
        thread.start();
    }

    private void session(boolean reconnect) {
        final Socket s = new Socket();
        // The socket is published before connecting, so disconnect() can close a socket that is
        // still connecting.
        socket = s;
        try {
            s.connect(new InetSocketAddress(host, port), RETRY_MS);
            onConnected(reconnect);
            JSONObject auth = new JSONObject();
            auth.put("uid", uid);
            auth.put("appid", appId);
            auth.put("token", token);
            send(TYPE_AUTH, auth.toString());
            // Sends its first beat 30 s after auth. It stops when the field holds another socket
            // or null, or when send throws on a closed socket.
            Thread beat = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (socket == s) {
                            Thread.sleep(HEARTBEAT_MS);
                            send(TYPE_HEARTBEAT, "");
                        }
                    } catch (Exception e) {
                        IMSDKLog.logDebugAlt(TAG, "heartbeat ended");
                    }
                }
            });
            beat.setDaemon(true);
            beat.start();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Each frame head is 22 bytes (1+1+8+8+4). A closed stream throws EOFException, and
            // that ends the session like any other error.
            while (running && socket == s) {
                long type = in.readUnsignedByte();
                long version = in.readUnsignedByte();
                long timestamp = in.readLong();
                long id = in.readLong();
                int length = in.readInt();
                byte[] data = new byte[length];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                // onMessageAll sees every frame, unknown types included, before the typed
                // callback.
                onMessageAll(type, version, timestamp, id, (long) length, text);
                if (type == TYPE_AUTH_OK) {
                    onAuthSuccess();
                } else if (type == TYPE_HEARTBEAT) {
                    onHeartBeat();
                } else if (type == TYPE_MESSAGE) {
                    JSONObject message = new JSONObject(text);
                    // A message without "opt" falls back to the frame timestamp, and a missing
                    // "data" gives "". Text that is not JSON throws and ends the session.
                    onMessage(message.optLong("opt", timestamp), message.optString("data"));
                } else if (type == TYPE_SIMPLE) {
                    onMessageSimple(text);
                }
            }
        } catch (Exception e) {
            IMSDKLog.logWarnAlt(TAG, "IM connection ended: " + e.getMessage());
        } finally {
            // Clears the field only if it still holds this socket, so a newer one is never wiped.
            // onDisconnected also runs when the connect itself failed, with no onConnected before
            // it.
            close(s);
            if (socket == s) {
                socket = null;
            }
            onDisconnected();
        }
    }

    /**
     * Takes the socket once. Locks on the same monitor as connect(), so heartbeat frames and
     * subclass frames never interleave their bytes. An empty heartbeat is a 22-byte frame with
     * length 0.
     */
    protected void send(int type, String data) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("not connected");
        }
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeByte(type);
            out.writeByte(1);
            out.writeLong(System.currentTimeMillis());
            out.writeLong(++dataId);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Clearing running and socket before the close makes the reader and heartbeat see a different
     * socket. The close makes the blocked read throw.
     */
    public void disconnect() {
        running = false;
        Socket s = socket;
        socket = null;
        close(s);
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                IMSDKLog.logDebugAlt(TAG, "close: " + e.getMessage());
            }
        }
    }

    protected abstract void onMessageAll(Long messageType, Long messageVer, Long timestamp, Long dataID,
                                         Long dataLength, String data);

    protected abstract void onMessageSimple(String data);

    protected abstract void onMessage(long calOpt, String callData);

    protected abstract void onHeartBeat();

    protected abstract void onAuthSuccess();

    protected abstract void onConnected(boolean isReconnect);

    protected abstract void onDisconnected();
}
