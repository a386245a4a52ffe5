/*
 * Keeps one TCP connection to a given ip and port and sends queued byte arrays over it from a
 * background thread. SocketThread stores the address and, when run, connects through
 * connectToServer. It then keeps taking the next array from mDataQueues and writing and flushing
 * it until release clears startListen. On connect, the callback is told, isReceive is set and the
 * subclass's receiveData runs, all before outputStream is assigned. Subclasses supply stop and
 * receiveData and use the byte helpers for framing.
 */
package com.hpplay.common.sendcontrol;

import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class BaseControl {
    private static final String TAG = "BaseControl";
    protected DataQueue mDataQueues = new DataQueue(5);
    protected Socket socket;
    protected SocketThread mSocketThread;
    protected OutputStream outputStream;
    /**
     * Set true once connected, just before receiveData is called.
     */
    protected boolean isReceive = false;
    protected String mIp;
    protected int mPort;
    protected BaseControl.ConnectionCallback mConnectionCallback;

    public BaseControl() {
    }

    public abstract void stop();

    protected abstract void receiveData();

    /**
     * Must be set before the thread connects, because connectToServer calls onConnection on it
     * directly.
     */
    public void setConnectionCallback(BaseControl.ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    class SocketThread extends Thread {
        private boolean startListen = true;

        public SocketThread(String ip, int port) {
            BaseControl.this.mIp = ip;
            BaseControl.this.mPort = port;
        }

        /**
         * Clears startListen so the send loop ends after its current pass, drops the outer
         * reference to this thread, and interrupts it.
         */
        public void release() {
            this.startListen = false;
            BaseControl.this.mSocketThread = null;
            this.interrupt();
        }

        public void run() {
            super.run();
            boolean isConnect = BaseControl.this.connectToServer(BaseControl.this.mIp, BaseControl.this.mPort);
            LeLog.d("BaseControl", "create local socket " + isConnect + "  startListen " + this.startListen);
            if (isConnect) {
                // Exceptions are logged and the loop goes on, so one failed write does not end
                // sending; only release ends the loop.
                while (this.startListen) {
                    try {
                        byte[] data = BaseControl.this.mDataQueues.next();

                        if (BaseControl.this.outputStream != null) {
                            BaseControl.this.outputStream.write(data);
                            BaseControl.this.outputStream.flush();
                        }
                    } catch (Exception e) {
                        LeLog.w("BaseControl", e);
                    }
                }
            }

        }
    }


public interface ConnectionCallback {
    public abstract void onConnection();
}

    private boolean connectToServer(String ip, int port) {
        if (TextUtils.isEmpty(ip)) {
            LeLog.i("BaseControl", "initSocket ip is empty");

            return false;
        } else {
            this.socket = new Socket();
            try {

                LeLog.i("BaseControl", "try to connect ip=" + ip + ",port = " + port);

                // Connects with no timeout; a refused or unreachable host throws, which lands in
                // the catch, calls stop and returns false.
                this.socket.connect(new InetSocketAddress(ip, port));
                this.socket.setTcpNoDelay(true);
                this.socket.setReuseAddress(true);
                if (!this.socket.isConnected()) {
                    return false;
                }
                this.mConnectionCallback.onConnection();
                this.isReceive = true;
                receiveData();
                LeLog.i("BaseControl", "isConnected");

                this.outputStream = this.socket.getOutputStream();

                return true;
            } catch (Exception e) {
                LeLog.w("BaseControl", e);
                this.stop();
                return false;
            }
        }
    }

    /**
     * Folds bytes big-endian into a short: {0x01, 0x02} gives 258; beyond two bytes only the last
     * two remain, and the result is sign-extended, so {0xFF, 0xFF} gives -1.
     */
    protected int byteToShort(byte[] b) {
        short i = 0;

        for (int a = 0; a < b.length; ++a) {
            i = (short) (i << 8);
            i = (short) (i | b[a] & 255);
        }

        return i;
    }

    // big-endian
    protected int byteArrayToInt(byte[] b) {
        // For example {0, 0, 1, 0} gives 256.
        return b[3] & 255 | (b[2] & 255) << 8 | (b[1] & 255) << 16 | (b[0] & 255) << 24;
    }

    // little-endian
    protected byte[] intToByte(int i) {
        // For example 256 gives {0, 1, 0, 0}.
        return new byte[]{(byte) (i & 255), (byte) (i >> 8 & 255), (byte) (i >> 16 & 255), (byte) (i >> 24 & 255)};
    }

    /**
     * Returns a new array with byte_1 followed by byte_2, so lengths 4 and 3 give 7.
     */
    protected byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }
}
