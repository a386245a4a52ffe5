/*
 * Callbacks through which a video sender reports congestion, recovery and breakage.
 */
package com.hpplay.sdk.source.mirror.sender;

public interface CodecListener {
    void onBandwidthRise();

    void onBandwidthReduce(int level);

    void blockCodec();

    void unlockCodec();

    void onBroken();
}
