package com.assaabloy.seos.access.domain;

/**
 * An object identifier as the applet names its ADFs: tag 06 with the DER content octets.
 */
public final class Oid extends SeosObject {

    public static final SeosTag TAG = new SeosTag(0x06);

    /** @param value the identifier's DER content octets, as the applet holds them */
    public Oid(byte[] value) {
        super(TAG, value);
    }

    /** The identifier as DER: tag 06, length, content octets. */
    public byte[] tlvEncode() {
        // The same bytes as toBytes: for three content octets, 06 03 and then those octets.
        return toBytes();
    }
}
