package com.assaabloy.seos.access.domain;

/**
 * A BER-TLV tag, its bytes read as one big-endian number (so 5F 20 is 0x5F20).
 */
public final class SeosTag {

    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    /** The tag's bytes, without leading zero bytes. */
    public byte[] toBytes() {
        int count = 1;
        // Counts up to the highest non-zero byte; tag 0 still gives the one byte 00.
        while (count < 4 && (tag >>> (8 * count)) != 0) {
            count++;
        }
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            // Most significant byte first, so 0xDF40 gives DF 40.
            bytes[i] = (byte) (tag >>> (8 * (count - 1 - i)));
        }
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeosTag && ((SeosTag) other).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        // Upper-case hex without leading zeros, so 0x06 prints as 6.
        return Integer.toHexString(tag).toUpperCase();
    }
}
