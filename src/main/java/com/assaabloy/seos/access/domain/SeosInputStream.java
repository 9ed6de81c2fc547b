/*
 * Walks a cloned byte array with one cursor; each readObject call consumes one tag, length and
 * value, so repeated calls return the objects in order until null marks the end.
 */
package com.assaabloy.seos.access.domain;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads BER-TLV data objects one after another from a byte array.
 */
public class SeosInputStream {

    private final byte[] bytes;
    private int position;

    public SeosInputStream(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * The next object, or null at the end of the data. A truncated object or an indefinite or
     * over-long length throws IOException.
     */
    public SeosObject readObject() throws IOException {
        if (position >= bytes.length) {
            return null;
        }
        int first = next();
        int tag = first;
        // When the low five bits are all set, more tag bytes follow, each with bit 8 set except
        // the last: 5F 20 reads as 0x5F20.
        if ((first & 0x1F) == 0x1F) {
            int b;
            do {
                // Checked before each shift, so a tag never holds more than four bytes in the int.
                if (tag >>> 24 != 0) {
                    throw new IOException("Tag too long");
                }
                b = next();
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        int length = next();
        if (length > 0x7F) {
            int count = length & 0x7F;
            // Only 81 to 83 are accepted: 80 is the indefinite form, and three bytes keep the
            // length below 2^24, so the bounds check cannot overflow. For example, 82 01 2C gives
            // 300.
            if (count == 0 || count > 3) {
                throw new IOException("Unsupported length byte " + Integer.toHexString(length));
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | next();
            }
        }
        if (length > bytes.length - position) {
            throw new EOFException("Object of " + length + " bytes is cut short");
        }
        byte[] value = Arrays.copyOfRange(bytes, position, position + length);
        position += length;
        return new SeosObject(new SeosTag(tag), value);
    }

    private int next() throws EOFException {
        if (position >= bytes.length) {
            throw new EOFException("Data ends inside an object");
        }
        return bytes[position++] & 0xFF;
    }
}
