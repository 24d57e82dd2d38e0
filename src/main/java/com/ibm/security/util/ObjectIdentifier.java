/*
 * Holds an OID as its dotted text, parses it into numeric components, and turns those into DER
 * content octets for DerOutputStream.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;

/**
 * An ASN.1 OBJECT IDENTIFIER, given in dotted form ("1.3.6.1.5.5.2").
 */
public class ObjectIdentifier {

    private final String dotted;
    private final long[] components;

    public ObjectIdentifier(String dotted) {
        String[] parts = dotted.split("\\.");
        components = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            components[i] = Long.parseLong(parts[i]);
        }
        this.dotted = dotted;
    }

    /** The content octets of its DER encoding. */
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < components.length; i++) {
            // The first two arcs share one subidentifier, 40 × first + second, so 1.3 becomes 43.
            // An OID with a single arc encodes to nothing.
            long c = i == 1 ? components[0] * 40 + components[1] : components[i];
            // Values are base-128, big-endian, with the high bit marking that more octets follow.
            // The c | 1 stops zero from giving a negative shift. So 840 is written 0x86 0x48.
            for (int shift = (63 - Long.numberOfLeadingZeros(c | 1)) / 7 * 7; shift > 0; shift -= 7) {
                out.write((int) (c >>> shift) & 0x7f | 0x80);
            }
            out.write((int) c & 0x7f);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return dotted;
    }
}
