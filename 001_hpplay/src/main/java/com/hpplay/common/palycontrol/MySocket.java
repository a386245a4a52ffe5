package com.hpplay.common.palycontrol;

import java.net.Socket;

/**
 * A client connection of PlayControl; type 1 marks a control client, which gets the progress
 * updates.
 */
public class MySocket {
    public Socket socket;
    public int type;

    public MySocket(Socket socket) {
        this.socket = socket;
    }
}
