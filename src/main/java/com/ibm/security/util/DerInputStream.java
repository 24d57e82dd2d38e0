/*
 * Walks a byte array with a read position that getDerValue advances past one identifier, length
 * and content at a time. Every typed getter goes through getContent, which demands an exact
 * identifier byte. A constructed value is read through a new stream over its copied content, so
 * reading nested values never moves the outer position. The stream holds the caller's array
 * without copying it.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads DER (X.690) values one after another from a byte array.
 */
public class DerInputStream {

    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        buf = data;
    }

    /** The number of octets not yet read. */
    public int available() {
        return buf.length - pos;
    }

    public DerValue getDerValue() throws IOException {
        byte tag = (byte) read();
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("DER: multi-octet tags are not supported");
        }
        // Lengths below 0x80 are the short form, and 0x80 means indefinite and is refused.
        // Otherwise the low bits count the length octets, at most three. For example, 0x82 0x01
        // 0x2C gives 300, and any such length fits an int.
        int length = read();
        if (length == 0x80) {
            throw new IOException("DER: indefinite length");
        }
        if (length > 0x80) {
            int octets = length & 0x7f;
            if (octets > 3) {
                throw new IOException("DER: length too long");
            }
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = (length << 8) | read();
            }
        }
        // Checking first means a truncated value fails here rather than inside copyOfRange. The
        // position has already moved past the identifier and length, and an exception leaves it
        // there.
        if (length > available()) {
            throw new IOException("DER: value longer than its input");
        }
        // The content is copied, so a returned value never shares this stream's array.
        byte[] content = Arrays.copyOfRange(buf, pos, pos + length);
        pos += length;
        return new DerValue(tag, content);
    }

    /** The elements of the SEQUENCE that comes next. */
    public DerValue[] getSequence(int startLen) throws IOException {
        // startLen only sizes the list. The whole SEQUENCE content is consumed, and each element
        // is kept as an undecoded DerValue.
        DerInputStream in = get(DerValue.tag_Sequence);
        List<DerValue> elements = new ArrayList<>(startLen);
        while (in.available() > 0) {
            elements.add(in.getDerValue());
        }
        return elements.toArray(new DerValue[0]);
    }

    public BigInteger getEnumerated() throws IOException {
        return getBigInteger(DerValue.tag_Enumerated);
    }

    public int getInteger() throws IOException {
        // Content octets are two's complement, so 0x00 0xFF reads as 255 and 0xFF alone as -1.
        BigInteger value = getBigInteger(DerValue.tag_Integer);
        if (value.bitLength() > 32) {
            throw new IOException("DER: INTEGER out of range");
        }
        return (int) value.longValue();
    }

    public ObjectIdentifier getOID() throws IOException {
        byte[] content = getContent(DerValue.tag_ObjectId);
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
            throw new IOException("DER: bad OBJECT IDENTIFIER");
        }
        StringBuilder dotted = new StringBuilder();
        long component = 0;
        for (byte b : content) {
            // A component already holding more than 56 bits would lose its high bits on the next
            // 7-bit shift, so it is refused.
            if (component >>> 56 != 0) {
                throw new IOException("DER: OBJECT IDENTIFIER component too large");
            }
            component = (component << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                if (dotted.length() == 0) {
                    // The first subidentifier packs two arcs as 40 × first + second, with first at
                    // most 2. So 43 gives "1.3", and 0x88 0x37, which is 1079, gives "2.999".
                    long first = Math.min(component / 40, 2);
                    dotted.append(first).append('.').append(component - 40 * first);
                } else {
                    dotted.append('.').append(component);
                }
                component = 0;
            }
        }
        return new ObjectIdentifier(dotted.toString());
    }

    public byte[] getOctetString() throws IOException {
        return getContent(DerValue.tag_OctetString);
    }

    public String getGeneralString() throws IOException {
        return new String(getContent(DerValue.tag_GeneralString), StandardCharsets.UTF_8);
    }

    public String getGeneralizedTime() throws IOException {
        return new String(getContent(DerValue.tag_GeneralizedTime), StandardCharsets.US_ASCII);
    }

    /** The bits of a BIT STRING, without its unused-bits octet. */
    public byte[] getBitString() throws IOException {
        byte[] content = getContent(DerValue.tag_BitString);
        if (content.length == 0) {
            throw new IOException("DER: empty BIT STRING");
        }
        // The unused-bits count is skipped, not applied, so any unused bits stay in the last
        // returned octet.
        return Arrays.copyOfRange(content, 1, content.length);
    }

    private BigInteger getBigInteger(byte tag) throws IOException {
        byte[] content = getContent(tag);
        if (content.length == 0) {
            throw new IOException("DER: empty INTEGER");
        }
        return new BigInteger(content);
    }

    private DerInputStream get(byte tag) throws IOException {
        return new DerInputStream(getContent(tag));
    }

    private byte[] getContent(byte tag) throws IOException {
        DerValue value = getDerValue();
        if (value.getTag() != tag) {
            throw new IOException("DER: expected tag " + tag + ", found " + value.getTag());
        }
        // This is the array copied in getDerValue.
        return value.getData().buf;
    }

    private int read() throws IOException {
        if (pos >= buf.length) {
            throw new IOException("DER: unexpected end of data");
        }
        // Masking turns the signed byte into 0 to 255.
        return buf[pos++] & 0xff;
    }
}
