package com.hpplay.common.sendcontrol;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The outgoing packets of a control connection, oldest first; enqueue waits while it is full.
 */
public class DataQueue {
    private final LinkedBlockingQueue<byte[]> mQueue;

    public DataQueue(int capacity) {
        mQueue = new LinkedBlockingQueue<>(capacity);
    }

    /**
     * A null packet is dropped.
     */
    public void enqueue(byte[] data) throws InterruptedException {
        if (data != null) {
            mQueue.put(data);
        }
    }

    /**
     * Waits for the next packet.
     */
    public byte[] next() throws InterruptedException {
        return mQueue.take();
    }

    /**
     * Drops what is waiting; the queue stays usable.
     */
    public void release() {
        mQueue.clear();
    }
}
