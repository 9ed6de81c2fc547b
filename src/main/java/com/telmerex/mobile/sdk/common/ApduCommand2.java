package com.telmerex.mobile.sdk.common;

/**
 * A record of the core's record stores: named (or with a handle), with data and extra bytes.
 */
public interface ApduCommand2 {

    String getName();

    long getHandle();

    byte[] getExtra();

    byte[] toBytes();

    byte[] getData();

    void setData(byte[] data);
}
