/*
 * Holds a tag's type with its own copy of the value bytes, and encodes the pair as one SEOS TLV
 * object whose tag number comes from the type.
 */
package app.codec;

import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * One tag of a TagList: its type and value, written as a SEOS TLV object.
 */
public class Tag {
    private final TagList.TagType type;
    private final byte[] value;

    public Tag(TagList.TagType type, byte[] value) {
        this.type = type;
        // Cloning here and in getValue keeps callers from changing the stored bytes; a null value
        // throws NullPointerException.
        this.value = value.clone();
    }

    public TagList.TagType getType() {
        return type;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public byte[] toBytes() {
        // Masking keeps only the low eight bits as unsigned, so a type value of -1 becomes tag
        // 255.
        return new SeosObject(new SeosTag(type.getValue() & 0xFF), value).toBytes();
    }

    @Override
    public String toString() {
        return type + "=" + HexUtils.toHex(value);
    }
}
