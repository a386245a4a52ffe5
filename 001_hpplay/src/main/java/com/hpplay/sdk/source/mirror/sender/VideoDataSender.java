/*
 * Queues groups of encoded video buffers for one MirrorDevice and writes them to the device's
 * output stream on its own thread, using queue depth as a congestion signal for a CodecListener.
 * enqueue copies each group and, for groups of more than two buffers, checks the backlog. Above 30
 * queued groups the codec is blocked and the time is noted; a long run of short queues reports
 * rising bandwidth. When the writer empties the queue after a block, the drain time picks a level
 * that may be reported as reduced bandwidth before the codec is unlocked. A failed write reports
 * onBroken and stops the sender.
 */
package com.hpplay.sdk.source.mirror.sender;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.protocol.MirrorDevice;
import com.hpplay.sdk.source.util.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDataSender extends Thread {
    private static final String TAG = "VideoDataSender";
    private static final int HIGH_WATER = 30;
    private static final int LOW_WATER = 6;
    private static final int SMOOTH_LIMIT = 1500;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    private MirrorDevice connection;
    private BlockingQueue<ByteBuffer[]> queue;
    private boolean blocked;
    private long blockTime = System.currentTimeMillis();
    private boolean stopped;
    private int smoothCount;
    /**
     * Shared 2 MiB (2097152-byte) scratch space used by the synchronized enqueue; a source buffer
     * with more remaining bytes throws, and its group is dropped.
     */
    private byte[] buffer = new byte[2 << 20];
    private CodecListener listener;
    private int lowDelayCount;

    public VideoDataSender(MirrorDevice connection) {
        // Capacity 60, twice the high water mark; offer drops a group once the queue is full.
        this.queue = new LinkedBlockingQueue<>(HIGH_WATER * 2);
        this.connection = connection;
    }

    public void setListener(CodecListener listener) {
        this.listener = listener;
    }

    public synchronized void enqueue(ByteBuffer... byteBuffers) {
        try {
            if (!stopped) {
                ByteBuffer[] clone = new ByteBuffer[byteBuffers.length];
                for (int i = 0; i < byteBuffers.length; i++) {
                    ByteBuffer byteBuffer = byteBuffers[i];
                    // Reading advances each source buffer to its limit, so the caller's buffers
                    // are consumed.
                    int limit = byteBuffer.remaining();
                    byteBuffer.get(buffer, 0, limit);
                    clone[i] = ByteBuffer.allocate(limit).put(buffer, 0, limit);
                    clone[i].rewind();
                }
                queue.offer(clone);
                // Groups of two or fewer buffers are queued without a backlog check.
                if (clone.length > 2)
                    checkBacklog();
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
    }

    private long lastLowDelayTime = 0l;

    @Override
    public void run() {
        while (!stopped) {
            try {
                ByteBuffer[] group = queue.take();
                // A gathering write sends the whole group through the stream's channel.
                connection.getOutputStream().getChannel().write(group);
                connection.getOutputStream().flush();
                LeLog.d(TAG, "--------------->write data to sink");
                if (queue.size() == 0 && listener != null && blocked) {
                    blocked = false;
                    long drainTime = System.currentTimeMillis() - blockTime;
                    try {
                        // the longer the backlog took to drain, the higher the congestion level
                        int level = LEVEL_1;
                        if (drainTime <= 2 * 1000) {
                            level = LEVEL_2;
                            // A quick drain more than 10 s after the previous one lowers
                            // lowDelayCount; otherwise the count rises. For example, six quick
                            // drains with none 10 s apart take it from 0 to 6.
                            if (lastLowDelayTime > 0 && System.currentTimeMillis() - lastLowDelayTime > 10 * 1000 && lowDelayCount > 0) {
                                lowDelayCount--;
                            } else {
                                lowDelayCount++;
                            }
                            lastLowDelayTime = System.currentTimeMillis();
                        } else if (drainTime > 2 * 1000 && drainTime <= 4 * 1000) {
                            lowDelayCount = 0;
                            level = LEVEL_3;
                        } else if (drainTime > 4 * 1000 && drainTime <= 6 * 1000) {
                            level = LEVEL_4;
                            lowDelayCount = 0;
                        } else if (drainTime > 6 * 1000) {
                            level = LEVEL_5;
                            lowDelayCount = 0;
                        }
                        LeLog.i(TAG, "---------------> remain send time --- > " + drainTime + "  level  " + level + " lowDelayCount  " + lowDelayCount);
                        // Reduced bandwidth is reported for levels 3 to 5, or for level 2 after
                        // more than five quick drains, which is reported as level 1. For example,
                        // the sixth quick drain in a row calls onBandwidthReduce(1) and resets the
                        // count.
                        if (level > LEVEL_2 || (level == LEVEL_2 && lowDelayCount > 5)) {
                            if (lowDelayCount > 5) {
                                level = LEVEL_1;
                            }
                            lowDelayCount = 0;
                            listener.onBandwidthReduce(level);
                        }
                        listener.unlockCodec();
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
                LeLog.w(TAG, e);
                break;
            }
        }
        if (listener != null)
            listener.onBroken();
        stopTask();
    }

    private void checkBacklog() {
        if (queue.size() > HIGH_WATER) {
            if (listener != null) {
                blocked = true;
                blockTime = System.currentTimeMillis();
                listener.blockCodec();
            }
        } else {
            if (queue.size() < LOW_WATER) {
                // smoothCount grows only over consecutive checks with fewer than 6 queued groups;
                // a depth of 6 to 30 resets it, and the 1501st such check reports onBandwidthRise.
                smoothCount++;
            } else {
                smoothCount = 0;
            }
            LeLog.d(TAG, "--------------------mSmoothCount----> " + smoothCount);
            if (smoothCount > SMOOTH_LIMIT) {
                smoothCount = 0;
                listener.onBandwidthRise();
            }
        }
    }


    public void stopTask() {
        // The interrupt breaks a waiting take; afterwards enqueue ignores new groups because
        // stopped is set.
        this.interrupt();
        stopped = true;
        LeLog.i(TAG, "  send data  ------------>  stopTask ");
        listener = null;
        connection = null;
        buffer = null;
        queue.clear();
    }
}
