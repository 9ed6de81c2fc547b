package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.ApduCommand2;
import com.telmerex.mobile.sdk.core.ErrorFactory;

/**
 * A record with handle, name and data
 */
public class SimpleRecord implements ApduCommand2 {

    private long handle;

    private byte[] data;

    private byte[] extra;

    private String name;

    /**
     * Arrays are cloned, so null data or extra throws here.
     */
    public SimpleRecord(long handle, byte[] data, byte[] extra) {
        this.handle = handle;
        this.data = data.clone();
        this.extra = extra.clone();
        this.name = "";
    }

    /**
     * A named record has handle 0 and empty extra.
     */
    public SimpleRecord(String name, byte[] data) {
        this.handle = 0;
        this.data = data.clone();
        this.extra = new byte[]{};
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getHandle() {
        return this.handle;
    }

    @Override
    public byte[] getExtra() {
        return this.extra.clone();
    }

    /**
     * Handle bytes; empty on error.
     */
    @Override
    public byte[] toBytes() {

        try {

            // Only the handle is written; the name and data are not part of these bytes.
            return ErrorFactory.handleToBytes(this.handle);

        }catch (Exception ex) {
            return new byte[]{};
        }


    }

    /**
     * Returns a copy of the data.
     */
    @Override
    public byte[] getData() {
        return this.data.clone();
    }

    /**
     * Sets the data; the array is copied.
     *
     * @param data new data
     */
    @Override
    public void setData(byte[] data) {
        this.data = data.clone();
    }

}
