/*
 * Compares sixteen bytes by folding every XOR difference together, with no early exit.
 */
package com.hpplay.sdk.source.protocol.encrypt;

public class ConstantTimeComparer {
    final int blockLength = 16;

    // returns 0 when the compared bytes match, -1 otherwise
    public static int constantTimeEquals(byte[] tag, int tag_offset,
                                         byte[] ver_tag) {
        int result = 0;
        for (int i = 0; i < 16; i++)
            result |= (tag[tag_offset + i] ^ ver_tag[i]) & 0xFF;
        // A result of 0 gives (-1 >>> 8) & 1 = 1; any difference from 1 to 255 gives 0.
        result = ((result - 1) >>> 8) & 1;

        return (result - 1);
    }
}
