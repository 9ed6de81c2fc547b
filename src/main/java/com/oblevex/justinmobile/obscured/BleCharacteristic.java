/*
 * A mutable record of one key tag. The identifier is a ComparableBytes, so tags can be looked up
 * by content, and the value can be replaced after construction through setRawData. getHexData
 * renders whatever value is current through ByteUtils. Each CharacteristicProperty carries a
 * distinct single bit, 0x01 to 0x20, so any set of them fits in one byte.
 */
package com.oblevex.justinmobile.obscured;

import java.util.List;

/**
 * One tag of a digital key: its identifier, its value, what the lock may do with it, and whether it
 * is secure (never read or written through the plain protocol).
 */
public class BleCharacteristic {

    public enum CharacteristicProperty {
        READABLE((byte) 0x01),
        WRITABLE((byte) 0x02),
        READ_WITHOUT_SECURITY((byte) 0x04),
        WRITE_WITHOUT_SECURITY((byte) 0x08),
        REMOVE_IF_ABSENT((byte) 0x10),
        OVERWRITE_IF_PRESENT((byte) 0x20);

        private final byte value;

        CharacteristicProperty(final byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    private final ComparableBytes identifier;
    /**
     * Not final, and the getter returns this same array, not a copy, so a caller that changes the
     * returned bytes changes the tag.
     */
    private byte[] rawData;
    /**
     * Kept as the list passed in, not copied, so later changes to that list show up here.
     */
    private final List<CharacteristicProperty> attributes;
    private final boolean secure;

    public BleCharacteristic(final ComparableBytes identifier, final byte[] rawData,
                             final List<CharacteristicProperty> attributes, final boolean secure) {
        this.identifier = identifier;
        this.rawData = rawData;
        this.attributes = attributes;
        this.secure = secure;
    }

    public ComparableBytes getIdentifier() {
        return identifier;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(final byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * Reads the current value on each call, so it reflects any setRawData made since construction.
     */
    public String getHexData() {
        return ByteUtils.INSTANCE.bytesToHex(rawData);
    }

    public List<CharacteristicProperty> getAttributes() {
        return attributes;
    }

    public boolean isSecure() {
        return secure;
    }
}
