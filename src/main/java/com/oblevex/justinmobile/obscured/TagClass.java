/*
 * Maps four tag class names to byte values 0 to 3, read back through getTagValue.
 */
package com.oblevex.justinmobile.obscured;

public enum TagClass {

    Universal((byte) 0),
    Application((byte) 1),
    ContextSpecific((byte) 2),
    Private((byte) 3);

    private final byte tagValue;

    TagClass(final byte tagValue) {
        this.tagValue = tagValue;
    }

    public final byte getTagValue() {
        return tagValue;
    }
}
