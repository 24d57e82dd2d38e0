/*
 * Rewrites eight bytes in place, changing only bit 0 of each.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the low bit of each of a DES key's 8 bytes so that the byte has odd parity.
 */
public class KeyParityAdjuster {

    public static void adjust(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            // The low bit is set exactly when the upper seven bits hold an even count of ones:
            // 0x00 becomes 0x01 and 0x03 becomes 0x02.
            key[i] = (byte) (high | (Integer.bitCount(high) % 2 == 0 ? 1 : 0));
        }
    }
}
