/*
 * Pairs a raw identifier octet with its content octets. getData reads the content back, and
 * toByteArray re-encodes the whole value with a definite length.
 */
package com.ibm.security.util;

/**
 * One DER (X.690) value: its identifier octet and its content octets.
 */
public class DerValue {

    public static final byte TAG_APPLICATION = (byte) 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // The class, the constructed bit and the number are ORed together, so TAG_CONTEXT, true
        // and 1 give 0xA1. The number must stay below 31.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** A stream over the content octets. */
    public DerInputStream getData() {
        // Each call gives a fresh stream that starts at the beginning and shares this value's
        // content array rather than copying it.
        return new DerInputStream(content);
    }

    /** The whole value, identifier and length included. */
    public byte[] toByteArray() {
        // The length is written in its minimal definite form.
        return new DerOutputStream().write(tag, content).toByteArray();
    }
}
