/*
 * Keeps the 32 option bits as booleans and packs them, bit 0 first, into a four-octet DER BIT
 * STRING.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * The KDC options of a request: a 32-bit KerberosFlags BIT STRING, numbered
 * as in RFC 4120 (1 forwardable, 2 forwarded, ... 8 renewable, ... 31 validate).
 */
public class KDCOptions {

    private final boolean[] bits = new boolean[32];

    public KDCOptions() {
    }

    public boolean get(int bit) {
        // bit must be 0 to 31; any other value makes the array index throw.
        return bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    public byte[] asn1Encode() {
        byte[] octets = new byte[4];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                // Bit i goes into octet i/8 under mask 0x80 >>> (i%8); e.g. bit 8 sets 0x80 in the
                // second octet.
                octets[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        return new DerOutputStream().putBitString(octets).toByteArray();
    }
}
