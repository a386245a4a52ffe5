package com.hpplay.sdk.source.mirror;

import android.content.Context;

import com.hpplay.sdk.source.api.ILelinkMirrorManager;

/**
 * Makes the mirror manager a player hands type-2 (mirror) pushes to.
 */
public class AudioFactory {

    public static ILelinkMirrorManager getMirrorManager(Context context) {
        return new MirrorManagerImpl(context);
    }
}
