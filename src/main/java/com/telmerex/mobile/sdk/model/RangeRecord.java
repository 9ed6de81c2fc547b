package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.ApduCommand2;
import com.telmerex.mobile.sdk.core.ErrorFactory;

/**
 * A record with start, end and data
 */
public class RangeRecord implements ApduCommand2 {

    private long start;

    private long end;

    private byte[] data;

    private byte[] extra;

    /**
     * Data and extra are cloned, so both must be non-null. Start and end are kept as given, with
     * no check that start is not above end.
     */
    public RangeRecord(long start, long end, byte[] data, byte[] extra) {
        this.start = start;
        this.end = end;

        this.data = data.clone();
        this.extra = extra.clone();
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * The start value serves as the handle for the shared interface.
     */
    @Override
    public long getHandle() {
        return this.start;
    }

    @Override
    public byte[] getExtra() {
        return this.extra.clone();
    }

    public long getEnd() {
        return this.end;
    }

    /**
     * Start bytes followed by end bytes; empty on error.
     */
    @Override
    public byte[] toBytes() {

        try {

            byte[] start = ErrorFactory.handleToBytes(this.start);
            byte[] end = ErrorFactory.handleToBytes(this.end);

            // The result is the start bytes and then the end bytes, with no separator, so a reader
            // must know the width handleToBytes produces.
            byte[] result = new byte[start.length + end.length];
            System.arraycopy(start, 0, result, 0, start.length);
            System.arraycopy(end, 0, result, start.length, end.length);
            return result;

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
