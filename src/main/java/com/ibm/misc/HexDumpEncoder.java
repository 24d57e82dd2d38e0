/*
 * Renders a byte array as a text dump. encode is encodeBuffer with the final line break cut off,
 * so both produce the same lines.
 */
package com.ibm.misc;

/**
 * Formats bytes for reading: a line per 16 bytes, with the offset, the bytes
 * in hex and the printable ones as characters.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public HexDumpEncoder() {
    }

    /** The dump, its lines separated by line breaks. */
    public String encode(byte[] bytes) {
        String buffer = encodeBuffer(bytes);
        // Empty input gives an empty dump, which has no trailing break to remove.
        return buffer.isEmpty() ? buffer : buffer.substring(0, buffer.length() - 1);
    }

    /** The dump, each line ended by a line break. */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset += BYTES_PER_LINE) {
            out.append(String.format("%04X: ", offset));
            StringBuilder chars = new StringBuilder();
            // A short last line gets three spaces for each missing byte, so its character column
            // still lines up; e.g. 20 bytes give a full line at 0000 and a line at 0010 with 4
            // bytes and 12 pads.
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                if (i < bytes.length) {
                    // %02X prints a negative Byte as its unsigned value, so -1 shows as FF.
                    out.append(String.format("%02X ", bytes[i]));
                    // Bytes are signed, so every value from 0x80 up is negative and shows as '.'.
                    chars.append(bytes[i] >= 0x20 && bytes[i] < 0x7f ? (char) bytes[i] : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(chars).append('\n');
        }
        return out.toString();
    }
}
