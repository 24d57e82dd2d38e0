/*
 * Appends DER values to an in-memory buffer. Each put method writes one complete identifier,
 * length and content, and returns the same stream so calls chain. Nested structures are built
 * bottom up: elements go into a separate stream, whose bytes become the content of the enclosing
 * SEQUENCE or tagged field.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes DER (X.690) values; toByteArray() gives what was written.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream putInteger(int i) {
        // BigInteger gives the minimal two's complement octets, so 128 is written as 0x00 0x80 and
        // -1 as 0xFF.
        return write(DerValue.tag_Integer, BigInteger.valueOf(i).toByteArray());
    }

    public DerOutputStream putEnumerated(BigInteger i) {
        return write(DerValue.tag_Enumerated, i.toByteArray());
    }

    public DerOutputStream putOID(ObjectIdentifier oid) {
        return write(DerValue.tag_ObjectId, oid.encode());
    }

    public DerOutputStream putOctetString(byte[] octets) {
        return write(DerValue.tag_OctetString, octets);
    }

    public DerOutputStream putGeneralString(String s) {
        return write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    public DerOutputStream putGeneralizedTime(String time) {
        return write(DerValue.tag_GeneralizedTime, time.getBytes(StandardCharsets.US_ASCII));
    }

    /** A BIT STRING whose bits fill whole octets. */
    public DerOutputStream putBitString(byte[] bits) {
        // The first content octet, left at 0, says that no bits are unused.
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        return write(DerValue.tag_BitString, content);
    }

    public DerOutputStream putSequence(DerValue[] values) {
        DerOutputStream content = new DerOutputStream();
        for (DerValue value : values) {
            content.writeBytes(value.toByteArray());
        }
        return write(DerValue.tag_Sequence, content.toByteArray());
    }

    /** A SEQUENCE whose elements were written to the given stream. */
    public DerOutputStream putSequence(DerOutputStream elements) {
        return write(DerValue.tag_Sequence, elements.toByteArray());
    }

    /** An explicitly tagged field, [number] with the encoded value inside. */
    public DerOutputStream putTagged(int number, byte[] encoded) {
        // The identifier is 0xA0 plus the number, so [2] becomes 0xA2. Only numbers below 31 fit
        // in the single identifier octet.
        return write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) number), encoded);
    }

    public DerOutputStream putTagged(int number, DerOutputStream value) {
        return putTagged(number, value.toByteArray());
    }

    /** One value: identifier, definite length and content. */
    public DerOutputStream write(byte tag, byte[] content) {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            // The long form is 0x80 plus the count of length octets, followed by the length
            // big-endian. So 300 needs two octets and is written 0x82 0x01 0x2C.
            int octets = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits, which picks out each length octet in
                // turn.
                write(length >>> (8 * i));
            }
        }
        writeBytes(content);
        return this;
    }
}
