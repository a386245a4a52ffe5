package com.hpplay.sdk.source.protocol.spacial;

/**
 * One receiver's connection to the spacial channel server.
 */
public interface SpacialChannel {

    void close();
}
