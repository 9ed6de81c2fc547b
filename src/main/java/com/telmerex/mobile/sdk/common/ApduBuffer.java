package com.telmerex.mobile.sdk.common;

import com.telmerex.mobile.sdk.data.CommandResponse;

/**
 * A Neon file's name with the key the plugin finds the file by.
 */
public class ApduBuffer {

    private final CommandResponse fileName;
    private final byte[] key;

    public ApduBuffer(CommandResponse fileName, byte[] key) {
        this.fileName = fileName;
        this.key = key;
    }

    /**
     * Type and value come from the file name, so a null file name makes them throw, while toString
     * gives "null".
     */
    public long getType() {
        return fileName.getType();
    }

    public byte[] getValue() {
        return fileName.getValue();
    }

    @Override
    public String toString() {
        return String.valueOf(fileName);
    }
}
