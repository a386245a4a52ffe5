package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.encrypt.Ed25519Handshake;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One TCP connection to a receiver carrying HTTP-style requests. Connects and sends run one at a
 * time on the connection's own thread; each send writes its parts and reads one reply (headers,
 * then Content-Length bytes of body) for its callback.
 */
public class MirrorDevice {
    private static final String TAG = "MirrorDevice";
    private static final int TIMEOUT_MS = 10000;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    /**
     * The receiver's address text once connected (the distributors match receivers by it).
     */
    public String deviceId;

    public interface ProtocolResultCallback {
        /**
         * "success" once connected, "failed" otherwise.
         */
        void onResult(String result);
    }

    public void connect(final String ip, final int port, final ProtocolResultCallback callback) {
        connect(ip, port, null, null, callback);
    }

    /**
     * With a session id, the connection is an encrypted kind: after the TCP connect the
     * Ed25519 handshake runs (handshake()), and its result ("success", "603" for a wrong screen
     * code, "453", "failed") goes to the callback.
     */
    public void connect(final String ip, final int port, final String sessionId, final String option,
                        final ProtocolResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
                String result = "success";
                try {
                    Socket s = SocketChannel.open().socket();
                    s.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                    s.setSoTimeout(TIMEOUT_MS);
                    if (sessionId != null) {
                        result = handshake(s, sessionId, option);
                    }
                    if ("success".equals(result)) {
                        socket = s;
                        deviceId = ip;
                    } else {
                        s.close();
                    }
                } catch (IOException e) {
                    Logger.error(TAG, e);
                    result = "failed";
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * The client half of the encrypted connection, in 5-byte-headed frames (little-endian
     * length of the whole frame, then its type): the screen code (type 3: session id, ":", code),
     * the hello (type 1), the receiver's key and signature answered with our payload (type 2),
     * then the receiver's switch_protocol. A receiver refusing the screen code answers its code
     * as text ("603", "453").
     */
    static String handshake(Socket s, String sessionId, String option) throws IOException {
        Ed25519Handshake handshake = new Ed25519Handshake(Session.getInstance().getUID());
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        byte[] code = (sessionId + ":" + (option == null ? "" : option)).getBytes("UTF-8");
        byte[] frame = handshake.concat(HapplayUtils.intToBytes(code.length + 5), new byte[]{3});
        out.write(handshake.concat(frame, code));
        out.write(handshake.createHello());
        out.flush();
        byte[] reply = readFrame(in);
        if (reply[4] == 4) {
            return new String(reply, 5, reply.length - 5, "UTF-8");
        }
        byte[] answer = handshake.verifyAndRespond(reply);
        if (answer == null) {
            return "453";
        }
        out.write(answer);
        out.flush();
        return handshake.isSwitchProtocol(readFrame(in)) ? "success" : "failed";
    }

    static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = readFully(in, 5);
        int length = HapplayUtils.bytesToInt(head);
        if (length < 5 || length > 65536) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        System.arraycopy(head, 0, frame, 0, 5);
        System.arraycopy(readFully(in, length - 5), 0, frame, 5, length - 5);
        return frame;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return data;
    }

    /**
     * The connection's raw output, for stream data (video frames) written past the request
     * queue; null when not connected.
     */
    public DataOutput getOutputStream() {
        Socket s = socket;
        return s == null ? null : new DataOutput(s);
    }

    public static class DataOutput {
        private final Socket socket;

        DataOutput(Socket socket) {
            this.socket = socket;
        }

        public GatheringByteChannel getChannel() throws IOException {
            return socket.getChannel();
        }

        public void flush() throws IOException {
            socket.getOutputStream().flush();
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Writes the parts in order and hands the reply to callback.
     */
    public void send(final ResponseCallback callback, final byte[]... parts) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                byte[][] reply = null;
                Socket s = socket;
                if (s != null) {
                    try {
                        OutputStream out = s.getOutputStream();
                        for (byte[] part : parts) {
                            out.write(part);
                        }
                        out.flush();
                        reply = readReply(s.getInputStream());
                    } catch (IOException e) {
                        Logger.error(TAG, e);
                    }
                }
                if (callback instanceof DataResultCallback) {
                    ((DataResultCallback) callback).onDataResult(reply == null ? 0 : 1, reply == null ? null : reply[1]);
                } else if (callback != null) {
                    callback.onResult(reply == null ? "failed" : new String(reply[0]) + new String(reply[1]));
                }
            }
        });
    }

    public void disconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        Heartbeat.close(s, TAG);
    }

    /**
     * Reads one HTTP message: its head (through the blank line) and its body.
     */
    public static byte[][] readReply(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int matched = 0;
        while (matched < 4 && (c = in.read()) != -1) {
            head.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        if (matched < 4) {
            throw new IOException("connection closed");
        }
        int length = 0;
        for (String line : head.toString().split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return new byte[][]{head.toByteArray(), readFully(in, length)};
    }
}
