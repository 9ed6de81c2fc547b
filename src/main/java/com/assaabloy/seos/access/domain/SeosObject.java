/*
 * Holds a tag and a private copy of its value, cloned both on the way in and on the way out so no
 * caller can change it; toBytes gives the BER-TLV form that SeosInputStream reads back.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

/**
 * A data object of the SEOS applet: a tag and its value.
 */
public class SeosObject {

    private final SeosTag seosTag;
    private final byte[] seosData;

    public SeosObject(SeosTag seosTag, byte[] seosData) {
        this.seosTag = seosTag;
        this.seosData = seosData.clone();
    }

    public SeosTag seosTag() {
        return seosTag;
    }

    public byte[] seosData() {
        return seosData.clone();
    }

    /** Tag, BER length (short form below 128, else the fewest long-form bytes) and value. */
    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream().write(seosTag.toBytes());
        int length = seosData.length;
        if (length < 0x80) {
            out.write((byte) length);
        } else {
            // 200 bytes give 81 C8 and 300 give 82 01 2C; above 0xFFFFFF, writeLength throws.
            out.writeLength(length, length <= 0xFF ? 1 : length <= 0xFFFF ? 2 : 3);
        }
        return out.write(seosData).toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        // Because of instanceof, subclasses compare by tag and value too, so an Oid equals a plain
        // SeosObject with tag 06 and the same bytes.
        return other instanceof SeosObject && seosTag.equals(((SeosObject) other).seosTag)
                && Arrays.equals(seosData, ((SeosObject) other).seosData);
    }

    @Override
    public int hashCode() {
        return 31 * seosTag.hashCode() + Arrays.hashCode(seosData);
    }
}
