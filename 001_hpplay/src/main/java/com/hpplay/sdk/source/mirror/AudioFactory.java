package com.hpplay.sdk.source.mirror;

import android.content.Context;

import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;

/**
 * Makes the mirror manager a player hands type-2 (mirror) pushes to, and the audio encoder the
 * spacial channel sends through.
 */
public class AudioFactory {

    public static ILelinkMirrorManager getMirrorManager(Context context) {
        return new MirrorManagerImpl(context);
    }

    public static ISpacailChannelInteractive createAudioInteractive() {
        return new AudioEncoderThread();
    }
}
