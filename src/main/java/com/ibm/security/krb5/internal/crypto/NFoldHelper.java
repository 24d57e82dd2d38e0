/*
 * Computes the fold on demand from the stored input bytes; a String input is first turned into
 * UTF-8 bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold function of RFC 3961, 5.1: the input, repeated to the least
 * common multiple of its length and n bits, each repetition rotated 13 bits
 * further right, cut into n-bit pieces that are added in ones' complement.
 */
public class NFoldHelper {

    private final byte[] input;

    public NFoldHelper(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFoldHelper(byte[] input) {
        this.input = input;
    }

    public byte[] fold(int bytes) {
        int inputBits = input.length * 8;
        int outputBits = bytes * 8;
        // The number of bits to process is the least common multiple of the input and output bit
        // lengths. Folding 7 bytes to 8 gives 448 bits, or eight rotated copies. Empty input gives
        // an all-zero result.
        int totalBits = inputBits == 0 ? 0 : inputBits / gcd(inputBits, outputBits) * outputBits;
        int[] sum = new int[bytes];
        for (int k = 0; k < totalBits; k++) {
            int repetition = k / inputBits;
            // Bit k lies in copy k / inputBits, and each copy is rotated a further 13 bits right.
            // So the bit is read from position k - 13 × copy, wrapped round; for 8-bit input, k =
            // 8 reads bit 3.
            int bit = Math.floorMod(k - 13 * repetition, inputBits);
            if ((input[bit / 8] & (0x80 >>> (bit % 8))) != 0) {
                sum[(k / 8) % bytes] += 0x80 >>> (k % 8);
            }
        }
        int carry = 0;
        // This is the end-around carry of ones' complement addition: a carry out of byte 0 is
        // added into the last byte, and the pass repeats until no carry remains.
        do {
            for (int i = bytes - 1; i >= 0; i--) {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xff;
            }
        } while (carry != 0);
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
