package com.hpplay.sdk.source.protocol.encrypt;

/**
 * Base of the handshake protocols: the id of this side and joining frame parts.
 */
public abstract class BaseProtocol {
    protected String selfId;

    public BaseProtocol(String selfId) {
        this.selfId = selfId;
    }

    /**
     * a followed by b.
     */
    public byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
