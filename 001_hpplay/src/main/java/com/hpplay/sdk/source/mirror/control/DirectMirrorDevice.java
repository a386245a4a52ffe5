package com.hpplay.sdk.source.mirror.control;

/**
 * A receiver mirrored to without the Lelink handshake; its stream opens with the "stream" plist
 * packet (VideoEncoder). No session of this kind is made by this SDK.
 */
public abstract class DirectMirrorDevice implements MirrorPlayer {
}
