// Stand-in for a receiver (TV) on the phone's spacial audio channel: connects, runs the handshake it is given, reads what follows.
package com.hpplay.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Frames both ways start with a 4-byte little-endian length that counts the whole frame: the
 * handshake's (then a type byte) and the audio packets' (then an RTP packet).
 */
public class SpacialReceiverStandIn implements Closeable {
    private final Socket socket;
    private final DataInputStream in;

    public SpacialReceiverStandIn(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    /**
     * Sends hello, sends what respond makes of the phone's reply, and tells whether isSwitch accepts
     * the phone's answer to that. False when respond refuses (null) or the phone closes.
     */
    public boolean handshake(byte[] hello, Function<byte[], byte[]> respond, Predicate<byte[]> isSwitch) throws IOException {
        send(hello);
        byte[] reply = readFrame();
        byte[] signed = reply == null ? null : respond.apply(reply);
        if (signed == null) {
            return false;
        }
        send(signed);
        byte[] answer = readFrame();
        return answer != null && isSwitch.test(answer);
    }

    public void send(byte[] frame) throws IOException {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    /**
     * The next whole frame, its length field included; null once the phone has closed.
     */
    public byte[] readFrame() throws IOException {
        byte[] frame = new byte[4];
        try {
            in.readFully(frame);
            int len = (frame[0] & 0xff) | (frame[1] & 0xff) << 8 | (frame[2] & 0xff) << 16 | (frame[3] & 0xff) << 24;
            byte[] whole = new byte[len];
            System.arraycopy(frame, 0, whole, 0, 4);
            in.readFully(whole, 4, len - 4);
            return whole;
        } catch (EOFException e) {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
