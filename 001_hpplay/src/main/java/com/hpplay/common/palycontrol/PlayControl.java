/*
 * Runs a TCP control server that accepts client connections, reads length-prefixed binary commands
 * from each one, hands them to registered listeners as DongleDevice objects, and writes replies
 * framed the same way. startControl binds on a worker thread and runs the accept loop there. Each
 * accepted socket gets its own receive thread, which calls parseData once per frame. The first
 * socket also starts a once-a-second poll that pushes replies to marked sockets. The mServerStart
 * flag, the socket map and the listener list are shared by all these threads, and stopControl
 * closes the server socket to end the accept loop before clearResource resets the flags and drops
 * the listeners.
 */
package com.hpplay.common.palycontrol;

import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.LeLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Frames in both directions start with a 4-byte big-endian length that counts itself and the type
 * byte, then a one-byte type, then a payload whose layout depends on the type. An incoming type
 * selects a branch in parseData, and reply types come from getSendType.
 */
public class PlayControl {
    private static final String TAG = "PlayControl";
    /**
     * Listeners get every parsed command in the order they were registered. clearResource clears
     * this list and sets it to null, which is why the readers check it for null.
     */
    private ArrayList<ControlListener> mControlListeners;
    private ServerSocket mServerSocket;
    /**
     * Number of fallback binds on a system-chosen port that are tried after the requested port
     * turns out to be taken.
     */
    private final int COUNT_OF_RETRY = 10;
    /**
     * Keeps the accept, receive and poll loops running. acceptData sets it to true when it starts,
     * and clearResource sets it back to false.
     */
    private boolean mServerStart = false;
    /**
     * Set only by clearResource and read only through stopByClient. Once it is true, the fallback
     * bind loop in startControl gives up before its next try.
     */
    private boolean mStopServer = false;
    /**
     * Open client connections, keyed by each socket's hashCode. The accept thread adds entries,
     * and the receive threads and parseData remove them. A MySocket whose type is 1 receives the
     * periodic pushes from syncProgress.
     */
    public Map<Integer, MySocket> mSockets;

    public PlayControl() {
        mControlListeners = new ArrayList<>();
        // A concurrent map lets the accept, receive and poll threads add and remove sockets while
        // syncProgress iterates over the entries.
        mSockets = new ConcurrentHashMap<>();
    }

    public void addControlListener(ControlListener listener) {
        // Duplicates are not filtered, so a listener added twice receives each command twice.
        mControlListeners.add(listener);
        LeLog.i(TAG, "addControlListener mControlListener: " + listener);
        LeLog.i(TAG, "addControlListener size: " + mControlListeners.size());
    }

    public void removeControlListener(ControlListener listener) {
        // remove drops only the first equal entry, so a listener that was added twice stays
        // registered once.
        if (mControlListeners.contains(listener)) {
            mControlListeners.remove(listener);
            LeLog.i(TAG, "addControlListener mControlListener: " + listener);
            LeLog.i(TAG, "addControlListener size: " + mControlListeners.size());

        }

    }

    /**
     * Returns at once, because binding and the blocking accept loop run on an AsyncManager worker.
     * The finally block calls clearResource on every way out of the task, including after a
     * fallback accept loop returns normally. The listener list is therefore gone once this task
     * ends.
     */
    public void startControl(final int port) {
        AsyncManager.getInstance().exeRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    createServerSocket(port);
                    acceptData();
                } catch (BindException e) {
                    LeLog.w(TAG, "startControl port is already bind! port = " + port);
                    // Each attempt binds port 0, so the system picks a free port. A failed attempt
                    // is logged and the next one runs, and after ten failures the task returns and
                    // the finally block clears the state.
                    for (int i = 0; i < COUNT_OF_RETRY; i++) {
                        // This returns true after clearResource has run, which ends the retries
                        // without binding again.
                        if (stopByClient()) {
                            return;
                        }

                        try {
                            int randomPort = 0;
                            mServerSocket = new ServerSocket(randomPort);
                            LeLog.i(TAG, "startControl random port is : " + mServerSocket.getLocalPort());
                            // only the first listener is told about the new port
                            if (mControlListeners != null) {
                                if (0 < mControlListeners.size()) {
                                    mControlListeners.get(0).onChangeServerPort(mServerSocket.getLocalPort());
                                }
                            }
                            // Blocks until the server socket closes or fails. An exception from
                            // here lands in the catch below, the same as a failed bind, so the
                            // loop goes round again. Once stopControl's clearResource has set the
                            // stop flag, stopByClient ends the loop.
                            acceptData();
                            return;
                        } catch (Exception ex) {
                            LeLog.w(TAG, "startControl rebind port is error!");
                        }
                    }
                    return;
                } catch (SocketException se) {
                    LeLog.w(TAG, "startControl SocketException socket is error!");
                } catch (Exception e){
                    LeLog.w(TAG,e);
                }finally {
                    clearResource();
                }
            }
        }, null);
    }

    private void setServerStatus(boolean serverStatus) {
        LeLog.w(TAG, "setServerStatus mServerSocket serverStatus = " + serverStatus);
        mServerStart = serverStatus;
    }

    private void setServerStop(boolean serverStop) {
        LeLog.w(TAG, "setServerStatus mServerSocket serverStop = " + serverStop);
        mStopServer = serverStop;
    }

    /**
     * Does nothing unless acceptData has already set mServerStart. Closing the server socket makes
     * the blocked accept throw, which ends the accept loop on the startControl thread.
     * clearResource then runs both here and in that thread's finally block, and the second call
     * copes because the list is already null.
     */
    public void stopControl() {
        if (!mServerStart) {
            LeLog.w(TAG, "stopControl mServerSocket close failed! Because it has not started!");
            return;
        }
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (Exception e) {
            LeLog.w(TAG, "stopControl mServerSocket close failed!" + e.getMessage());
        } finally {
            clearResource();
        }

    }

    private void clearResource() {
        // Clearing mServerStart also ends every receive loop and the poll loop the next time each
        // one checks the flag.
        setServerStatus(false);
        setServerStop(true);
        mServerSocket = null;
        if (mControlListeners != null) {
            mControlListeners.clear();
            mControlListeners = null;
        }
    }

    /**
     * Throws BindException when the port is already taken, and startControl catches it to fall
     * back to a system-chosen port.
     */
    private void createServerSocket(int port) throws IOException {
        LeLog.w(TAG, "createServerSocket port\uff1a" + port);
        mServerSocket = new ServerSocket(port);
    }

    /**
     * Each turn of the loop blocks in accept, registers the new socket, and hands it to its own
     * receive thread. A client that is slow to send therefore does not hold up the accepting of
     * others.
     */
    private void acceptData() throws IOException {
        LeLog.i(TAG, "ServerSocket create... ");
        setServerStatus(true);
        while (mServerStart) {
            Socket socket = mServerSocket.accept();
            LeLog.i(TAG, "mServerSocket accept... isClosed = " + socket.isClosed() + "isConnect = " + socket.isConnected());
            // The size is taken before the put. A poll thread is started only when the map was
            // empty just before this socket was added, which also restarts polling after
            // syncProgress has returned on an empty map.
            int count = mSockets.size();
            // parseData marks this entry with type 1 as soon as a frame other than type 26 arrives
            // on the socket.
            mSockets.put(socket.hashCode(), new MySocket(socket));
            if (count == 0) {
                syncProgress();
            }
            receiveData(socket);
        }
    }

    private boolean stopByClient() {
        if (mStopServer) {
            LeLog.i(TAG, "startControl server is stop by client!");
            return true;
        }
        return false;
    }

    /**
     * Polls once a second while the server runs and at least one socket is registered. Each turn
     * asks every listener with a type 24 request, which getSendType maps to reply type 76. When a
     * listener's first out value parses to more than zero, the reply is pushed to every socket
     * marked with type 1.
     */
    private void syncProgress() {
        AsyncManager.getInstance().exeRunnable(new Runnable() {
            @Override
            public void run() {
                while (mServerStart) {
                    if (mSockets.size() == 0) {
                        return;
                    }
                    try {
                        // The sleep comes before the work, so the first push happens about one
                        // second after the first client connects. An interruption is logged and
                        // the loop keeps going.
                        Thread.sleep(1000);
                        if (mControlListeners != null) {
                            for (int j = 0; j < mControlListeners.size(); j++) {
                                int msgtype = 24;
                                // A new device for each listener keeps one listener's out values
                                // from being sent on behalf of the next.
                                DongleDevice device = new DongleDevice(msgtype);
                                device.sendType = getSendType(msgtype);
                                mControlListeners.get(j).onExecuseAction(device);
                                // A missing or non-numeric first value makes parseInt throw. The
                                // catch below logs it, and the next second tries again.
                                if (device.out != null && Integer.parseInt(device.out[0]) > 0) {
                                    for (Map.Entry<Integer, MySocket> integerSocketEntry : mSockets.entrySet()) {
                                        if (integerSocketEntry.getValue().type == 1) {
                                            LeLog.i(TAG, "send msgtype: " + msgtype);
                                            LeLog.i(TAG, "send result: " + device.out[0]);
                                            sendData(integerSocketEntry.getValue().socket, device);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                }
            }
        }, null);
    }

    /**
     * One thread runs per client, and each turn reads exactly one frame through parseData. Java
     * reports isConnected as true for an accepted socket even after it is closed. It is the
     * isClosed check that removes the entry and ends the thread, once parseData has closed the
     * socket on an error or a bad length.
     */
    private void receiveData(final Socket socket) {
        AsyncManager.getInstance().exeRunnable(new Runnable() {
            @Override
            public void run() {
                while (mServerStart) {
                    if (socket == null) {
                        return;
                    }
                    if (!socket.isConnected()) {
                        if (mSockets.containsKey(socket.hashCode())) {
                            mSockets.remove(socket.hashCode());
                        }
                        return;
                    }
                    if (socket.isClosed()) {
                        if (mSockets.containsKey(socket.hashCode())) {
                            mSockets.remove(socket.hashCode());
                        }
                        return;
                    }
                    parseData(socket);
                }
            }
        }, null);
    }

    /**
     * Reads one frame: the length, the type byte, and then only the payload bytes that the branch
     * for that type knows how to read. A type that matches no case reads no payload. Any bytes
     * that follow its type stay in the stream and are read as the next frame's length.
     */
    private void parseData(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] by = new byte[4];
            // readFully blocks until all four bytes arrive. A stream that has ended raises
            // EOFException, which is an IOException, so the handler at the bottom closes the
            // socket.
            in.readFully(by);

            // For example, the bytes 00 00 00 0A give 10: a 5-byte header followed by 5 payload
            // bytes.
            int len = byteArrayToInt(by);
            LeLog.i(TAG, "len: " + len);
            // A frame holds at least its length and type; like the client, this side takes none over 1 MiB.
            if (len < 5 || len > 1024 * 1024) {
                // Closing the socket here makes the receive loop's isClosed check remove it from
                // the map and end its thread.
                in.close();
                socket.close();
                LeLog.i(TAG, "parseData socket close... ");
                return;
            }

            by = new byte[1];

            // The type byte is signed, so values above 127 arrive as negative numbers and match no
            // case.
            in.read(by);
            int msgtype = by[0];
            LeLog.i(TAG, "msgtype: " + msgtype);
            // A type 26 frame takes its socket out of the map, so syncProgress no longer pushes to
            // it. Its receive thread keeps reading, because that loop checks only the socket's own
            // state.
            if (msgtype == 26) {
                if (mSockets.containsKey(socket.hashCode())) {
                    LeLog.i(TAG, "remove cut pic socket...");
                    mSockets.remove(socket.hashCode());
                }
            } else {
                // Every other type marks the socket with type 1, which makes it a target for the
                // pushes from syncProgress.
                if (mSockets.containsKey(socket.hashCode())) {
                    mSockets.get(socket.hashCode()).type = 1;
                }
            }

            // Branches that do not set sendType only notify the listeners. Branches that set it
            // send a reply on the same socket whenever a listener leaves out non-null.
            switch (msgtype) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7: {
                    // Types 1, 2 and 4 to 7 carry no payload, so the device holds only the type.
                    DongleDevice device = new DongleDevice(msgtype);
                    if (mControlListeners != null) {
                        for (int i = 0; i < mControlListeners.size(); i++) {
                            mControlListeners.get(i).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 3:
                case 27: {
                    by = new byte[len - 5];
                    // The payload is everything after the 5-byte header; for example, len 9 gives
                    // 4 bytes. It is decoded with the platform default charset into the device's
                    // single parameter.
                    in.readFully(by);

                    String str = new String(by);
                    LeLog.i(TAG, "str: " + str);
                    String[] params = new String[1];
                    params[0] = str;
                    DongleDevice device = new DongleDevice(msgtype, params);
                    if (mControlListeners != null) {
                        for (int i = 0; i < mControlListeners.size(); i++) {
                            mControlListeners.get(i).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 8:
                case 9:
                case 10: {
                    by = new byte[4];
                    // A 4-byte big-endian payload that is passed on as a decimal string; for
                    // example, 00 00 01 2C becomes "300".
                    in.readFully(by);

                    int i = byteArrayToInt(by);
                    LeLog.i(TAG, "value1: " + i);

                    String[] value = new String[1];
                    value[0] = i + "";
                    DongleDevice device = new DongleDevice(msgtype, value);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 11:
                case 13: {
                    by = new byte[1];
                    // One payload byte, read as signed, so 0xFF is passed on as "-1".
                    in.read(by);

                    int i = by[0];
                    LeLog.i(TAG, "value1: " + i);

                    String[] value = new String[1];
                    value[0] = i + "";
                    DongleDevice device = new DongleDevice(msgtype, value);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 12:
                case 14: {
                    // The same device goes to each listener in turn. Once any listener has set
                    // out, every later listener's turn also sends a reply carrying whatever out
                    // holds at that point.
                    DongleDevice device = new DongleDevice(msgtype);
                    device.sendType = getSendType(msgtype);
                    LeLog.i(TAG, "send msgtype: " + msgtype);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                            if (device.out != null) {
                                LeLog.i(TAG, "send result: " + device.out[0]);
                                sendData(socket, device);
                            }
                        }
                    }
                }
                break;
                case 15:
                case 18: {
                    by = new byte[1];
                    // Type 15 passes on the raw byte, and type 18 passes the rate that
                    // exchangeRateToBu gives for it. For example, byte 4 gives "4" for type 15 and
                    // "1.5" for type 18.
                    in.read(by);

                    int i = by[0];
                    LeLog.i(TAG, "value1: " + i);
                    float value = exchangeRateToBu(i);
                    String[] temp = new String[1];
                    temp[0] = msgtype == 15 ? i + "" : value + "";
                    DongleDevice device = new DongleDevice(msgtype, temp);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 16:
                case 17:
                case 19:
                case 20: {
                    // getSendType maps these types to reply types 70, 71, 72 and 73. Reply 71
                    // carries a string, and reply 72 turns a rate back into a code inside
                    // jointSendData.
                    DongleDevice device = new DongleDevice(msgtype);
                    device.sendType = getSendType(msgtype);
                    LeLog.i(TAG, "send msgtype: " + msgtype);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                            if (device.out != null) {
                                LeLog.i(TAG, "send result: " + device.out[0]);
                                sendData(socket, device);
                            }
                        }
                    }
                }
                break;
                case 21:
                case 29: {
                    by = new byte[1];
                    // The same signed one-byte payload as types 11 and 13.
                    in.read(by);

                    int i = by[0];
                    LeLog.i(TAG, "value1: " + i);

                    String[] value = new String[1];
                    value[0] = i + "";
                    DongleDevice device = new DongleDevice(msgtype, value);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 22:
                case 23:
                case 24:
                case 25: {
                    // getSendType maps these types to reply types 74, 75, 76 and 77. Reply 76
                    // needs two integer values in out, and the others need one.
                    DongleDevice device = new DongleDevice(msgtype);
                    device.sendType = getSendType(msgtype);
                    LeLog.i(TAG, "send msgtype: " + msgtype);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                            if (device.out != null) {
                                LeLog.i(TAG, "send result: " + device.out[0]);
                                sendData(socket, device);
                            }
                        }
                    }
                }
                break;
                case 26: {
                    // The type 78 reply needs at least two out values and the picture bytes in
                    // picData. Without them, jointSendData returns null and nothing is written.
                    DongleDevice device = new DongleDevice(msgtype);
                    device.sendType = getSendType(msgtype);
                    LeLog.i(TAG, "send msgtype: " + msgtype);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                            LeLog.i(TAG, "send result: " + device.out);
                            if (device.out != null) {
                                sendData(socket, device);
                            }
                        }
                    }
                    break;
                }
                case 28:
                case 30:
                case 32:
                case 33:
                case 34:
                case 39:
                case 41:{
                    // A reply is sent only when out is non-empty. The out values are also joined
                    // with commas for the log.
                    DongleDevice device = new DongleDevice(msgtype);
                    device.sendType = getSendType(msgtype);
                    LeLog.i(TAG, "send msgtype: " + msgtype);
                    LeLog.i(TAG, "addControlListener size: " + mControlListeners.size());
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            LeLog.i(TAG, "addControlListener mControlListener: " + mControlListeners.get(j));
                            mControlListeners.get(j).onExecuseAction(device);
                            StringBuilder sb = new StringBuilder();
                            if (device.out != null && device.out.length != 0) {
                                for(int index = 0;index < device.out.length;index++){
                                    sb.append(device.out[index]).append(",");
                                }
                                LeLog.i(TAG, "send result: " + sb.toString());
                                sendData(socket, device);
                            }
                        }
                    }
                    break;
                }
                case 31: {
                    by = new byte[1];
                    // Four signed bytes, in the order left, top, right and bottom, each passed on
                    // as a decimal string.
                    in.read(by);

                    int trimLeft = by[0];
                    LeLog.i(TAG, "value1: " + trimLeft);

                    in.read(by);

                    int trimTop = by[0];
                    LeLog.i(TAG, "value2: " + trimTop);

                    in.read(by);

                    int trimRight = by[0];
                    LeLog.i(TAG, "value3: " + trimRight);

                    in.read(by);

                    int trimBottom = by[0];
                    LeLog.i(TAG, "value4: " + trimBottom);

                    String[] value = new String[4];
                    value[0] = trimLeft + "";
                    value[1] = trimTop + "";
                    value[2] = trimRight + "";
                    value[3] = trimBottom + "";
                    DongleDevice device = new DongleDevice(msgtype, value);
                    LeLog.i(TAG, "addControlListener size: " + mControlListeners.size());
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            LeLog.i(TAG, "addControlListener mControlListener: " + mControlListeners.get(j));
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 35:
                case 36:
                case 37: {
                    // These types carry no payload, and no reply is sent.
                    DongleDevice device = new DongleDevice(msgtype);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                }
                break;
                case 38: {
                    // Six fields, each a one-byte unsigned length followed by that many bytes. The
                    // first three are decoded as strings with the platform default charset, and
                    // only the first byte of each of the last three is used. If readDataBywifi
                    // returns null, the String constructor throws, and the general handler below
                    // logs it.
                    byte[] bytes;
                    // SSID
                    bytes = readDataBywifi(in, null);
                    String ssid = new String(bytes);

                    //PW
                    bytes = readDataBywifi(in, null);
                    String pw = new String(bytes);

                    //BID
                    bytes = readDataBywifi(in, null);
                    String bid = new String(bytes);

                    //SECRUITY
                    bytes = readDataBywifi(in, null);
                    byte security = bytes[0];

                    //IS_HIDTEN
                    bytes = readDataBywifi(in, null);
                    byte is_hidten = bytes[0];

                    //ISHOTEL
                    bytes = readDataBywifi(in, null);
                    byte isHotel = bytes[0];

                    LeLog.i(TAG, "wifi ssid = " + ssid + ",bid =" + bid);
                    LeLog.i(TAG, "wifi security =" + security + ",hidden =" + is_hidten + ",hotelmode =" + isHotel);

                    String[] value = new String[6];
                    value[0] = ssid;
                    value[1] = pw;
                    value[2] = bid;
                    value[3] = security + "";
                    value[4] = is_hidten + "";
                    value[5] = isHotel + "";
                    DongleDevice device = new DongleDevice(msgtype, value);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                    break;
                }
                case 40: {
                    by = new byte[2];
                    // Two payload bytes, of which only the second becomes the value, read as
                    // signed.
                    in.readFully(by);

                    int i = by[1];
                    LeLog.i(TAG, "value1: " + i);

                    String[] value = new String[1];
                    value[0] = i + "";
                    DongleDevice device = new DongleDevice(msgtype, value);
                    if (mControlListeners != null) {
                        for (int j = 0; j < mControlListeners.size(); j++) {
                            mControlListeners.get(j).onExecuseAction(device);
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // A reset connection fails every later read too, so it is closed and its loop ends.
            LeLog.w(TAG, e);
            try {
                socket.close();
            } catch (IOException ex) {
                LeLog.w(TAG, ex);
            }
        } catch (Exception e) {
            // Other failures, such as a number that will not parse, are only logged. The socket
            // stays open, and its receive loop goes on to read the next frame.
            LeLog.w(TAG, e);
        }
    }

    /**
     * Reads a one-byte length masked to the range 0 to 255, then allocates and fills an array of
     * that size; for example, a length byte of 0xC8 reads 200 bytes. On an exception, it returns
     * the array built so far, possibly only partly filled. If no array was built yet, it returns
     * the argument.
     */
    private byte[] readDataBywifi(DataInputStream in, byte[] bytes) {
        try {
            byte[] by = new byte[1];
            in.read(by);

            int dataLen = by[0] & 0xFF;
            LeLog.i(TAG, "dataLen: " + dataLen);
            if (dataLen >= 0) {
                bytes = new byte[dataLen];
            }
            if (bytes != null) {
                in.readFully(bytes);
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        }
        return bytes;
    }

    /**
     * Returns the built frame even when the socket is not connected or the write fails. Returns
     * null when jointSendData builds no frame, and nothing is written in that case. Errors are
     * logged rather than thrown.
     */
    public byte[] sendData(Socket socket, DongleDevice device) {
        LeLog.i(TAG, "sendData");
        byte[] buff = null;
        try {
            buff = jointSendData(device);
            // The write goes to the socket's output stream without any framing of its own, because
            // jointSendData has already added the length and type header.
            if (socket != null && socket.isConnected()) {
                try {
                    OutputStream os = socket.getOutputStream();
                    if (os != null && buff != null) {
                        os.write(buff);
                        os.flush();
                    }
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
            }
        }catch (Exception e){
            LeLog.w(TAG,e);
        }
        return buff;
    }

    /**
     * Maps each request type that expects a reply to its reply type, which selects the frame
     * layout in jointSendData. Any other type gives 0, and jointSendData builds no frame for 0.
     */
    private int getSendType(int msgType) {
        int sendType = 0;
        switch (msgType) {
            case 12:
                sendType = 68;
                break;
            case 14:
                sendType = 69;
                break;
            case 16:
                sendType = 70;
                break;
            case 17:
                sendType = 71;
                break;
            case 19:
                sendType = 72;
                break;
            case 20:
                sendType = 73;
                break;
            case 22:
                sendType = 74;
                break;
            case 23:
                sendType = 75;
                break;
            case 24:
                sendType = 76;
                break;
            case 25:
                sendType = 77;
                break;
            case 26:
                sendType = 78;
                break;
            case 28:
                sendType = 79;
                break;
            case 30:
                sendType = 80;
                break;
            case 32:
                sendType = 81;
                break;
            case 33:
                sendType = 82;
                break;
            case 34:
                sendType = 83;
                break;
            case 39:
                sendType = 85;
                break;
            case 41:
                sendType = 86;
                break;
        }
        return sendType;
    }

    /**
     * Big-endian conversion that masks each byte to the range 0 to 255 before shifting; for
     * example, {0x00, 0x00, 0x01, 0x02} gives 258. The array needs at least four bytes.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    /**
     * Builds the reply frame for device.sendType: a 4-byte length, the type byte, then the
     * payload. Returns null for an unknown type or when required out values are missing. An
     * exception inside a branch is logged and also yields null, because data is assigned only at
     * the end of a branch.
     */
    public byte[] jointSendData(DongleDevice device) {
        LeLog.i(TAG, "jointSendData... ");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        byte[] data = null;
        switch (device.sendType) {
            case 64:
            case 65:
            case 66:
            case 67:
                try {
                    // Header only, so the length is 5.
                    int senLen = 5;
                    dos.writeInt(senLen);
                    dos.write(device.sendType);
                    data = os.toByteArray();
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 71:
            case 79:
                try {
                    if (device.out == null) {
                        return null;
                    }

                    if (device.out[0] == null) {
                        return null;
                    }
                    String path = device.out[0];
                    // The length is 5 plus the UTF-8 byte count of out[0]; for example, an 8-byte
                    // path gives 13.
                    int senLen = 5 + path.getBytes("UTF8").length;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    dos.write(path.getBytes());
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...sendType " + device.sendType + "out:" + device.out[0]);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 68:
            case 69:
            case 70:
            case 80:
                try {
                    // One value byte follows the type. writeByte keeps only the low 8 bits of the
                    // parsed number, so "300" is written as 44.
                    int senLen = 6;
                    dos.writeInt(senLen);
                    dos.write(device.sendType);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    data = os.toByteArray();
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 72:
                try {
                    int senLen = 6;
                    dos.writeInt(senLen);
                    dos.write(device.sendType);
                    // out[0] holds a rate string such as "1.5", which exchangeRateToClient turns
                    // back into its code, 4.
                    float rate = Float.parseFloat(device.out[0]);
                    int speed = exchangeRateToClient(rate);
                    dos.write(speed);
                    data = os.toByteArray();
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 73:
            case 74:
            case 75:
            case 77:
                try {
                    int senLen = 6;
                    dos.writeInt(senLen);
                    dos.write(device.sendType);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    data = os.toByteArray();
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 76:
                try {

                    if (device.out[0] == null) {
                        return null;
                    }
                    if (device.out.length < 1) {
                        return null;
                    }
                    // Two 4-byte big-endian integers follow, taken from out[0] and out[1], so the
                    // length is 5 + 8 = 13.
                    int senLen = 5 + 8;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    dos.write(intToByteArray(Integer.parseInt(device.out[0])));
                    dos.write(intToByteArray(Integer.parseInt(device.out[1])));
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...data length =  " + data.length);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 78:
                try {
                    // Both checks return before anything is written, so a failed check yields null
                    // rather than a frame with only a header.
                    if (device.out == null || device.out.length < 2) {
                        LeLog.i(TAG, "jointSendData device.out is error");
                        return null;
                    }

                    if (device.picData == null || device.picData.length < 0) {
                        LeLog.i(TAG, "jointSendData device.picData is error");
                        return null;
                    }

                    // getsendMsgLength counts 5 plus the UTF-8 bytes of every out string. For
                    // example, out {"1","2"} with 100 picture bytes gives 107, the same as the 4 +
                    // 1 + 1 + 1 + 100 bytes written.
                    int senLen = getsendMsgLength(device) + device.picData.length;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    dos.writeByte(Integer.parseInt(device.out[1]));
                    if (device.picData != null) {
                        dos.write(device.picData);
                    }
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...data length =  " + data.length);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 81:
                try {

                    if (device.out == null) {
                        return null;
                    }

                    if (device.out[0] == null) {
                        return null;
                    }

                    if (device.out.length < 4) {
                        return null;
                    }

                    // Four one-byte values follow, taken from out[0] to out[3], so the length is 5
                    // + 4 = 9.
                    int senLen = 9;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    dos.writeByte(Integer.parseInt(device.out[1]));
                    dos.writeByte(Integer.parseInt(device.out[2]));
                    dos.writeByte(Integer.parseInt(device.out[3]));
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...data length =  " + data.length);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 82:
                try {

                    if (device.out == null) {
                        return null;
                    }

                    if (device.out[0] == null) {
                        return null;
                    }

                    if (device.out.length < 8) {
                        return null;
                    }

                    // Each out string is written as a one-byte UTF-8 length followed by its bytes.
                    // The length of 5 + 8 plus the total counts one length byte for each of eight
                    // entries; for example, eight "ab" strings give 5 + 8 + 16 = 29.
                    int[] lenth = new int[8];
                    int len = 0;
                    for (int i = 0; i < device.out.length; i++) {
                        lenth[i] = device.out[i].getBytes("UTF8").length;
                        len += device.out[i].getBytes("UTF8").length;
                    }

                    int senLen = 5 + 8 + len;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    for (int i = 0; i < device.out.length; i++) {
                        dos.writeByte(lenth[i]);
                        dos.write(device.out[i].getBytes());
                    }
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...data length =  " + data.length);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 83:
                try {

                    if (device.out == null) {
                        return null;
                    }

                    if (device.out[0] == null) {
                        return null;
                    }

                    // The layout is the byte 1, then out[0] as one byte, then out[1] with a
                    // one-byte length, then out[2] with a 2-byte length. For example, version
                    // "1.0" and description "ok" give 5 + 3 + 5 + 2 = 15, which matches the 4 + 1
                    // + 1 + 1 + 1 + 3 + 2 + 2 bytes written.
                    byte[] versionBytes = device.out[1].getBytes("UTF8");
                    int versionLen = versionBytes.length;
                    byte[] descBytes = device.out[2].getBytes("UTF8");
                    int descLen = descBytes.length;
                    int senLen = 5 + versionLen + 5 + descLen;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    dos.writeByte(1);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    dos.writeByte(versionLen);
                    dos.write(versionBytes);
                    dos.writeShort(descLen);
                    dos.write(descBytes);
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...sendType " + device.sendType + "out:" + device.out[0] +
                            "out1:" + device.out[1] + "out2:" + device.out[2]);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 84:
                try {

                    if (device.out == null) {
                        return null;
                    }
                    if (device.out[0] == null) {
                        return null;
                    }

                    // The same single-value layout as types 68 to 70, so the length is 6.
                    int senLen = 6;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...data length =  " + data.length);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;

            case 85:
                try {
                    if (device.out == null) {
                        return null;
                    }
                    if (device.out[0] == null) {
                        return null;
                    }
                    if (device.out.length < 4) {
                        return null;
                    }
                    int len = 0;
                    int[] lenth = new int[6];
                    for (int i = 0; i < device.out.length; i++) {
                        lenth[i] = device.out[i].getBytes("UTF8").length;
                        len += device.out[i].getBytes("UTF8").length;
                    }

                    // Each entry is preceded by a one-byte UTF-8 length. The first three entries
                    // follow as bytes, and any later ones as a single parsed byte. For example,
                    // {"ab","cd","ef","1"} gives 5 + 4 + 7 = 16, which is exactly the number of
                    // bytes written.
                    int senLen = 5 + device.out.length + len;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    for (int i = 0; i < device.out.length; i++) {
                        dos.writeByte(lenth[i]);
                        if (i < 3) {
                            dos.write(device.out[i].getBytes());
                        } else {
                            dos.writeByte(Integer.parseInt(device.out[i]));
                        }
                        LeLog.i(TAG, "jointSendData...sendType " + device.sendType + "out:" + device.out[i]);
                    }
                    data = os.toByteArray();
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 86:
                try {
                    if (device.out == null) {
                        return null;
                    }
                    if (device.out[0] == null) {
                        return null;
                    }
                    // The length is 7: the 5-byte header, a count byte of 1, and one value byte
                    // taken from out[0].
                    int senLen = 7;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    int len = 1;
                    dos.write(len);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...sendType " + device.sendType + "out:" + device.out[0]);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
            case 87:
                try {
                    if (device.out == null) {
                        return null;
                    }
                    if (device.out[0] == null) {
                        return null;
                    }
                    if (device.out[1] == null) {
                        return null;
                    }
                    byte[] datas = device.out[1].getBytes("UTF8");
                    int len = datas.length;
                    // The header is followed by a count byte of 1, out[0] as one byte, a 2-byte
                    // length and the UTF-8 bytes of out[1]. For example, "abc" gives 7 + 3 + 2 =
                    // 12.
                    int senLen = 7 + len + 2;
                    dos.writeInt(senLen);
                    dos.write((byte) device.sendType);
                    int msgcount = 1;
                    dos.write(msgcount);
                    dos.writeByte(Integer.parseInt(device.out[0]));
                    dos.writeShort(len);
                    dos.write(datas);
                    data = os.toByteArray();
                    LeLog.i(TAG, "jointSendData...sendType " + device.sendType + "listbytes:" + device.out[1]);
                } catch (Exception ex) {
                    LeLog.w(TAG, ex);
                }
                break;
        }
        return data;
    }

    /**
     * Sums the UTF-8 byte counts of all out entries and adds the 5-byte header. A null entry
     * throws, and case 78 catches that, so its frame is null.
     */
    private int getsendMsgLength(DongleDevice device) throws UnsupportedEncodingException {
        int len = 0;
        for (int i = 0; i < device.out.length; i++) {
            len += device.out[i].getBytes("UTF8").length;
        }
        return 5 + len;
    }

    /**
     * The inverse of byteArrayToInt; for example, 258 gives {0, 0, 1, 2}.
     */
    public byte[] intToByteArray(int i) {
        byte[] bu = new byte[4];
        bu[0] = (byte) ((i >> 24) & 0xff);
        bu[1] = (byte) ((i >> 16) & 0xff);
        bu[2] = (byte) ((i >> 8) & 0xff);
        bu[3] = (byte) (i & 0xff);
        return bu;
    }

    /**
     * Codes 0 to 6 map to rates from 0.5 to 2.0 in steps of 0.25; for example, 3 gives 1.25. Any
     * other code gives 1.0.
     */
    public float exchangeRateToBu(int code) {
        float scalRate = 1f;
        switch (code) {
            case 0:
                scalRate = 0.5f;
                break;
            case 1:
                scalRate = 0.75f;
                break;
            case 2:
                scalRate = 1.0f;
                break;
            case 3:
                scalRate = 1.25f;
                break;
            case 4:
                scalRate = 1.5f;
                break;
            case 5:
                scalRate = 1.75f;
                break;
            case 6:
                scalRate = 2.0f;
                break;
        }
        return scalRate;
    }

    /**
     * The inverse of exchangeRateToBu, using exact float comparison; for example, 1.25 gives 3. A
     * rate that is not in the table, such as 0.6, gives 2.
     */
    public int exchangeRateToClient(float rate) {
        int rateClient = 2;
        if (rate == 0.5f) {
            rateClient = 0;
        } else if (rate == 0.75f) {
            rateClient = 1;
        } else if (rate == 1.0f) {
            rateClient = 2;
        } else if (rate == 1.25f) {
            rateClient = 3;
        } else if (rate == 1.5f) {
            rateClient = 4;
        } else if (rate == 1.75f) {
            rateClient = 5;
        } else if (rate == 2.0f) {
            rateClient = 6;
        }
        return rateClient;
    }

}
