package com.telmerex.mobile.sdk.data;

import com.telmerex.mobile.sdk.core.ErrorFactory;

/**
 * A Neon file's name: its file id and the number that goes with it (the expiry the app sees).
 */
public class CommandResponse {

    private final long type;
    private final byte[] value;

    public CommandResponse(long type, byte[] value) {
        this.type = type;
        // Copied in and out so no caller can change the stored bytes; a null value throws
        // NullPointerException here.
        this.value = value.clone();
    }

    public long getType() {
        return type;
    }

    public byte[] getValue() {
        return value.clone();
    }

    @Override
    public String toString() {
        return type + "/" + ErrorFactory.toHexString(value);
    }
}
