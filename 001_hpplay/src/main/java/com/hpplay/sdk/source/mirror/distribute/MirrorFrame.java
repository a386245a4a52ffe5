package com.hpplay.sdk.source.mirror.distribute;

import java.nio.ByteBuffer;

/**
 * One raw picture from the app for the distribution encoder, with its time in microseconds.
 */
public class MirrorFrame {
    public ByteBuffer buffer;
    public long timestamp;
}
