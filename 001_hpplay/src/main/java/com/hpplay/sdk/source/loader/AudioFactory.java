package com.hpplay.sdk.source.loader;

import com.hpplay.sdk.source.api.ISpacailChannelInteractive;

/**
 * Gives the audio encoders the SDK's channels use.
 */
public class AudioFactory {

    /**
     * The encoder for the spacial channel; null while none can be loaded (the audio encoder,
     * mirror.AudioEncoderThread, is not in the build yet).
     */
    public static ISpacailChannelInteractive createAudioInteractive() {
        return null;
    }
}
