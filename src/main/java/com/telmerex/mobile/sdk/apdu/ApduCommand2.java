package com.telmerex.mobile.sdk.apdu;

/**
 * An entry of the plugin's record stores: a numeric id or a name, the (encrypted) data and a tag.
 */
public interface ApduCommand2 {

    long getId();

    String getName();

    byte[] getTag();

    byte[] getData();

    /**
     * The only setter: the data is replaced whole.
     */
    void setData(byte[] data);

    byte[] getIdBytes();
}
