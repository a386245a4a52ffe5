package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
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

    public interface ProtocolResultCallback {
        /**
         * "success" once connected, "failed" otherwise.
         */
        void onResult(String result);
    }

    public void connect(final String ip, final int port, final ProtocolResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                    s.setSoTimeout(TIMEOUT_MS);
                    socket = s;
                } catch (IOException e) {
                    Logger.error(TAG, e);
                    callback.onResult("failed");
                    return;
                }
                callback.onResult("success");
            }
        });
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
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }

    /**
     * Reads one HTTP message: its head (through the blank line) and its body.
     */
    static byte[][] readReply(InputStream in) throws IOException {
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
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return new byte[][]{head.toByteArray(), body};
    }
}
