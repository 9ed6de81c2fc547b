package com.telmerex.mobile.sdk.bridge;

/**
 * One tag-length-value field of a reader's advertisement.
 */
public class TlvField {

    private final byte[] value;

    TlvField(byte[] value) {
        this.value = value;
    }

    public int getLength() {
        return value.length;
    }

    public byte[] getValue() {
        // A copy, so callers cannot change the parsed field.
        return value.clone();
    }
}
