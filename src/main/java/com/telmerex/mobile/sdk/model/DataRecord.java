package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.ApduCommand2;
import com.telmerex.mobile.sdk.core.ErrorFactory;

/**
 * A record with handle, name parts and data
 */
public class DataRecord implements ApduCommand2 {

    private long handle;

    private byte[] data;

    private String prefix;

    private String suffix;

    private byte[] extra;

    private String name;

    /**
     * Both arrays are cloned, so later changes by the caller do not reach this record; a null data
     * or extra throws here. The name stays empty.
     */
    public DataRecord(long handle, byte[] data, String namePrefix, String nameSuffix, byte[] extra) {
        this.handle = handle;
        this.data = data.clone();
        this.prefix = namePrefix;
        this.suffix = nameSuffix;
        this.extra = extra.clone();

        this.name = "";
    }

    /**
     * A named record has handle 0, empty prefix, suffix and extra, so toBytes still writes the
     * handle bytes for 0.
     */
    public DataRecord(String name,  byte[] data) {
        this.handle = 0;
        this.data = data.clone();
        this.prefix = "";
        this.suffix = "";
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
     * Handle bytes followed by the UTF-8 bytes of prefix and suffix; empty on error.
     */
    @Override
    public byte[] toBytes() {

        try {

            byte[] handle = ErrorFactory.handleToBytes(this.handle);
            // Prefix and suffix are joined before encoding, so "ab" + "c" and "a" + "bc" give the
            // same bytes.
            byte[] suffix = Serializer.stringToBytes(this.prefix + this.suffix);

            byte[] result = new byte[handle.length + suffix.length];
            System.arraycopy(handle, 0, result, 0, handle.length);
            System.arraycopy(suffix, 0, result, handle.length, suffix.length);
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
