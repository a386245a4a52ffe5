package com.hpplay.sdk.source.api;

import java.io.OutputStream;

/**
 * An audio encoder that streams its packets on a channel's output stream.
 */
public interface ISpacailChannelInteractive {

    void setChannel(OutputStream writer);

    void setStateListener(AudioStateListener listener);

    void startTask();

    void stopTask();
}
