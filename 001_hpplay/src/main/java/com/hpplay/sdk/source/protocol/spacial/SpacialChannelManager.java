package com.hpplay.sdk.source.protocol.spacial;

import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's spacial channel server: accepts each receiver's connection and serves it with a
 * SpacialChannelHandler on its own thread, until the handler closes and removes itself.
 */
public class SpacialChannelManager implements Runnable {
    private static final String TAG = "SpacialChannelManager";
    final List<SpacialChannel> channels = new CopyOnWriteArrayList<SpacialChannel>();
    private final AudioStateListener audioStateListener;
    private ServerSocket serverSocket;

    public SpacialChannelManager(AudioStateListener audioStateListener) {
        this.audioStateListener = audioStateListener;
    }

    /**
     * Listens on port (0 for any free one) and returns the port listened on.
     */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        new Thread(this, TAG).start();
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        ServerSocket server = serverSocket;
        try {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                SpacialChannelHandler handler = new SpacialChannelHandler(this, socket.getInputStream(), socket, audioStateListener);
                channels.add(handler);
                new Thread(handler, "SpacialChannelHandler").start();
            }
        } catch (IOException e) {
            Logger.info(TAG, "spacial server stopped " + e.getMessage());
        }
    }

    public void remove(SpacialChannel channel) {
        channels.remove(channel);
    }

    /**
     * Stops listening and closes every open channel.
     */
    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        for (SpacialChannel channel : channels) {
            channel.close();
        }
    }
}
