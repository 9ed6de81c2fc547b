package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose writes return the buffer, so that a message is built in one chain.
 */
public class FluentOutputStream {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public FluentOutputStream write(byte value) {
        buffer.write(value);
        return this;
    }

    public FluentOutputStream write(byte[] bytes) {
        // An empty array writes nothing; a null one throws.
        buffer.write(bytes, 0, bytes.length);
        return this;
    }

    /**
     * Writes a BER-TLV length in its long form with the given number of length bytes: 0x80 plus
     * that count, then the length big-endian (so 300 over 2 bytes is 82 01 2C).
     */
    public FluentOutputStream writeLength(int length, int lengthBytes) {
        // Four bytes hold any int, so only the count is checked there; a negative length fails for
        // fewer bytes.
        if (lengthBytes < 1 || lengthBytes > 4 || (lengthBytes < 4 && length >>> (8 * lengthBytes) != 0)) {
            throw new IllegalArgumentException("Length " + length + " does not fit in " + lengthBytes + " bytes");
        }
        // 0x80 plus the count marks the long form, e.g. 82 for two bytes.
        buffer.write(0x80 | lengthBytes);
        for (int shift = 8 * (lengthBytes - 1); shift >= 0; shift -= 8) {
            // write(int) keeps only the low eight bits, so each shift emits one byte.
            buffer.write(length >>> shift);
        }
        return this;
    }

    public int size() {
        return buffer.size();
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
