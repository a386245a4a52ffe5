/*
 * Sends audio packets from a single UDP socket to every registered receiver on its own thread.
 * sendAudio puts packets into a two-slot queue; run polls it, stamps a running sequence number
 * into bytes 2 and 3, and sends a copy to each receiver's address and port. After 100 ms without
 * audio, the fixed heartbeat packet is sent instead. Receiver removals are queued by address and
 * applied on the sending thread before the next audio packet goes out.
 */
package com.hpplay.sdk.source.mirror.distribute;

import com.hpplay.sdk.source.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiMirrorAudioDistributor extends Thread implements Pausable {
    private final String TAG = "MultiMirrorAudioDistributor";
    private final int TIMEOUT_MS = 3000;
    /**
     * Equals 65535, the range of an unsigned 16-bit field.
     */
    private final int MAX_SEQ = Short.MAX_VALUE * 2 + 1;
    /**
     * With capacity 2, offer drops new audio while two packets are already waiting.
     */
    private LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>(2);
    private boolean socketReady;
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private DatagramSocket socket;
    /**
     * Only each stored packet's address and port are used when sending.
     */
    private List<DatagramPacket> receivers = new Vector<DatagramPacket>();
    private Vector<String> pendingRemovals = new Vector<>();
    private byte[] heartbeat = new byte[]{(byte) 0x80, 0x60, (byte) 0xc4, 0x3e, (byte) 0xa7, (byte) 0x92, (byte) 0xf2, (byte) 0xda, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68, 0x34, 0x00};
    private short sequence = 0;
    private long lastSendTime;
    private boolean paused = false;

    public MultiMirrorAudioDistributor() {
        try {
            socket = new DatagramSocket();
            socketReady = true;
        } catch (SocketException e) {
            Logger.w(TAG, e);
        }
    }


    public void addReceivers(DatagramPacket... packets) {
        for (int i = 0; i < packets.length; i++) {
            receivers.add(packets[i]);
        }
    }

    /**
     * Queues an audio packet for the receivers; ignored while there are none.
     */
    public void sendAudio(byte[] data) {
        if (receivers.size() > 0) {
            audioQueue.offer(data);
        }
    }

    @Override
    public void run() {
        super.run();
        while (!stopped.get()) {
            if (audioQueue.size() > 0) {
                applyRemovals();
                byte[] audio = audioQueue.poll();
                sequence++;
                // The sequence is written high byte first; for example, sequence 300 sets byte 2
                // to 0x01 and byte 3 to 0x2C. The queued array itself is modified.
                audio[2] = (byte) ((sequence % MAX_SEQ) >> 8);
                audio[3] = (byte) (sequence % MAX_SEQ);
                sendPacket(audio);
                lastSendTime = System.currentTimeMillis();
            } else {
                try {
                    // keep the stream alive when no audio was sent for 100 ms
                    if (System.currentTimeMillis() - lastSendTime > 100) {
                        // Because lastSendTime starts at 0, the first idle pass sends a heartbeat
                        // straight away; the sequence advances for heartbeats too.
                        sequence++;
                        heartbeat[2] = (byte) ((sequence % MAX_SEQ) >> 8);
                        heartbeat[3] = (byte) (sequence % MAX_SEQ);
                        sendPacket(heartbeat);
                        lastSendTime = System.currentTimeMillis();
                    }
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Logger.w(TAG, e);
                    break;
                }
            }
        }
    }

    public void removeReceiver(String ip) {
        pendingRemovals.add(ip);
    }

    private void applyRemovals() {
        if (pendingRemovals.size() > 0) {
            // On a match, the receiver and its pending address are removed and i is set to -1 so
            // the scan restarts from the first receiver; addresses that match nothing are
            // discarded by the clear below.
            for (int i = 0; i < receivers.size(); i++) {
                for (int j = 0; j < pendingRemovals.size(); j++) {
                    if (receivers.get(i).getAddress().getHostAddress().equals(pendingRemovals.get(j))) {
                        pendingRemovals.remove(j);
                        receivers.remove(i);
                        i = -1;
                        break;
                    }

                }
            }
            pendingRemovals.clear();
        }
    }

    private void sendPacket(byte[] data) {
        // While paused, nothing is sent but callers still advance the sequence, so numbers skip
        // after resumeWork. An exception from one send skips the remaining receivers for that
        // packet.
        if (data.length > 0 && receivers.size() > 0 && !paused) {
            try {
                for (int i = 0; i < receivers.size(); i++) {
                    DatagramPacket packet = new DatagramPacket(data, 0, data.length, receivers.get(i).getAddress(), receivers.get(i).getPort());
                    socket.send(packet);
                }
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
        }
    }

    public void release() {
        try {
            stopped.set(true);
            // The interrupt ends the 2 ms sleep; the loop also stops because stopped is set.
            this.interrupt();
            receivers.clear();
            audioQueue.clear();
            socket.close();
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resumeWork() {
        paused = false;
    }
}
