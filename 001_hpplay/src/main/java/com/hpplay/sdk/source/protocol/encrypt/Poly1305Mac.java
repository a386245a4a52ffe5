/*
 * Computes and checks Poly1305 authenticators over byte arrays. computeTag clamps the first 16 key
 * bytes into r and absorbs the message in 16-byte blocks as h = (h + block) * r modulo 2^130 - 5.
 * It then adds the last 16 key bytes and keeps 16 bytes of the result. Numbers are held in 17 int
 * limbs of 8 bits each, least significant first. verifyTag recomputes a tag and compares it with
 * ConstantTimeComparer.
 */
package com.hpplay.sdk.source.protocol.encrypt;

public class Poly1305Mac {
    final int blockLength = 16;
    final int keyLength = 32;

    public static int verifyTag(byte[] tag, int tag_offset, byte[] msg, int msg_offset, long msg_len, byte[] key) {
        byte[] computed_tag = new byte[16];
        computeTag(computed_tag, 0, msg, msg_offset, msg_len, key);

        return ConstantTimeComparer.constantTimeEquals(tag, tag_offset, computed_tag);
    }

    /**
     * Adding these limbs subtracts 2^130 - 5 modulo 2^136, since 5 + 252·2^128 = 2^136 - (2^130 -
     * 5).
     */
    static final int[] modulusLimbs =
            new int[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 252 };

    static void addLimbs(int[] h, int[] c) {
        int u = 0;
        for (int j = 0; j < 17; j++) {
            u += h[j] + c[j];
            h[j] = u & 255;
            u = u >>> 8;
        }
    }

    static void reduceLimbs(int[] h) {
        int j;
        int u = 0;
        for (j = 0; j < 16; j++) {
            u += h[j];
            h[j] = u & 255;
            u = u >>> 8;
        }
        u += h[16];
        h[16] = u & 3;

        // Bits at and above 2^130 fold back multiplied by 5, because 2^130 ≡ 5 modulo the prime.
        u = u >>> 2;
        u += (u << 2);  /*  u * 5  */

        for (j = 0; j < 16; j++) {
            u += h[j];
            h[j] = u & 255;
            u = u >>> 8;
        }
        u += h[16];
        h[16] = u;
    }

    static void freezeLimbs(int[] h) {
        int[] original = new int[17];

        for (int i = 0; i < 17; i++)
            original[i] = h[i];

        addLimbs(h, modulusLimbs);

        // keep the original value when the addition went negative
        int negative = -(h[16] >>> 7);

        for (int j = 0; j < 17; j++)
            h[j] ^= negative & (original[j] ^ h[j]);
    }

    static void multiplyLimbs(int[] h, int r[]) {
        int[] hr = new int[17];
        for (int i = 0; i < 17; i++) {
            int u = 0;
            int j;
            for (j = 0; j <= i; j++) {
                u += (h[j] * r[i - j]);
            }
            for (j = i + 1; j < 17; j++) {
                int v = h[j];
                // A product landing at limb i + 17 weighs 2^136·2^(8i) = 64·2^130·2^(8i), which
                // reduces to 320·2^(8i).
                v *= (320 * r[i + 17 - j]);
                u += v;
            }
            hr[i] = u;
        }
        for (int i = 0; i < 17; i++) {
            h[i] = hr[i];
        }
        reduceLimbs(h);
    }

    public static int computeTag(
            byte[] out, int out_offset,
            byte[] in, int in_offset, long in_length,
            byte[] k) {
        int[] r = new int[17];
        int[] h = new int[17];
        int[] c = new int[17];
        int j = 0;

        r[0] = k[0] & 255;
        r[1] = k[1] & 255;
        r[2] = k[2] & 255;
        // The & 15 and & 252 masks clear the r bits that Poly1305 clamping requires.
        r[3] = k[3] & 15;
        r[4] = k[4] & 252;
        r[5] = k[5] & 255;
        r[6] = k[6] & 255;
        r[7] = k[7] & 15;
        r[8] = k[8] & 252;
        r[9] = k[9] & 255;
        r[10] = k[10] & 255;
        r[11] = k[11] & 15;
        r[12] = k[12] & 252;
        r[13] = k[13] & 255;
        r[14] = k[14] & 255;
        r[15] = k[15] & 15;
        r[16] = 0;

        for (int i = 0; i < 17; i++)
            h[i] = 0;

        while (in_length > 0) {
            for (int i = 0; i < 17; i++)
                c[i] = 0;
            for (j = 0; j < 16; j++) {
                if (j >= in_length)
                    break;
                c[j] = in[in_offset + j] & 255;
            }
            // Sets the 1 bit just past the block: c[16] for a full block, or right after the last
            // byte of a short one, so a 20-byte message gives blocks ending at c[16] and c[4].
            c[j] = 1;
            in_offset += j;
            in_length -= j;

            addLimbs(h, c);

            multiplyLimbs(h, r);
        }

        freezeLimbs(h);

        for (int i = 0; i < 16; i++)
            c[i] = k[i + 16] & 255;
        c[16] = 0;

        addLimbs(h, c);

        for (int i = 0; i < 16; i++)
            out[i + out_offset] = (byte)h[i];
        return 0;
    }
}
