/*
 * Holds an ordered list of tags and converts it to and from a byte encoding. fromBytes reads
 * objects from a SeosInputStream until it returns null, keeping only those whose tag byte matches
 * a TagType. toBytes writes each tag's own encoding back in list order, and toBytesWithoutMac does
 * the same but leaves out MAC tags. findTag and toString walk the same list, so order and
 * duplicates are kept as added.
 */
package app.codec;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TagList {
    private final List<Tag> tags = new ArrayList<>();

    public TagList(List<Tag> tagList) {
        // Copies the given tags into this object's own list, so later changes to the caller's list
        // do not affect it.
        this.tags.addAll(tagList);
    }

    public TagList(Tag... tagArr) {
        this(Arrays.asList(tagArr));
    }

    public static TagList fromBytes(byte[] data) {
        return new TagList(parseTags(data));
    }

    private static List<Tag> parseTags(byte[] data) {
        ArrayList arrayList = new ArrayList();
        SeosInputStream seosInputStream = new SeosInputStream(data);
        while (true) {
            try {
                SeosObject readObject = seosInputStream.readObject();
                if (readObject != null) {
                    addTag(arrayList, readObject);
                } else {
                    return arrayList;
                }
            } catch (IOException e) {
                // A read failure aborts the whole parse, and the message carries the complete
                // input in hex.
                throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(data), e);
            }
        }
    }

    // Objects whose tag is not a known TagType are skipped.
    private static void addTag(List<Tag> list, SeosObject seosObject) {
        try {
            // The cast keeps only the low eight bits of the tag value; for example, a tag of 0x85
            // becomes (byte) -123 and maps to CRYPTOGRAM.
            list.add(new Tag(TagType.fromByte((byte) seosObject.seosTag().tag()), seosObject.seosData()));
        } catch (EnumConstantNotPresentException unused) {
        }
    }

    @Override
    public String toString() {
        // Produces output such as {t1, t2}; an empty list gives {}.
        StringBuilder sb = new StringBuilder("{");
        Iterator<Tag> it = this.tags.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public byte[] toBytes() {
        FluentOutputStream fluentOutputStream = new FluentOutputStream();
        for (Tag bytes : this.tags) {
            fluentOutputStream.write(bytes.toBytes());
        }
        return fluentOutputStream.toByteArray();
    }

    public void add(Tag tag) {
        this.tags.add(tag);
    }

    public Tag findTag(TagType tagType) {
        for (Tag next : this.tags) {
            // Returns the first match when a type appears more than once, and null when none
            // matches.
            if (next.getType() == tagType) {
                return next;
            }
        }
        return null;
    }

    public byte[] toBytesWithoutMac() {
        FluentOutputStream fluentOutputStream = new FluentOutputStream();
        for (Tag tag : this.tags) {
            if (tag.getType() != TagType.MAC) {
                fluentOutputStream.write(tag.toBytes());
            }
        }
        return fluentOutputStream.toByteArray();
    }

    public enum TagType {
        /**
         * Values are signed bytes, so -123 here is the tag byte 0x85 that fromByte compares
         * against.
         */
        CRYPTOGRAM((byte) -123),
        LENGTH_EXPECTED((byte) -105),
        MAC((byte) -114),
        STATUS_WORD((byte) -103),
        ALGORITHM_INFO((byte) -51);
        
        private final byte value;

        private TagType(byte b) {
            this.value = b;
        }

        public byte getValue() {
            return this.value;
        }

        public static TagType fromByte(byte b) {
            for (TagType tagType : values()) {
                if (tagType.value == b) {
                    return tagType;
                }
            }
            // The unmatched byte goes into the exception as hex text, and parsing depends on this
            // exception type to drop the object.
            throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(b));
        }

        public static TagType fromName(String name) {
            // Enum.valueOf needs the exact constant name, such as MAC, and throws
            // IllegalArgumentException for any other name.
            return Enum.valueOf(TagType.class, name);
        }
    }
}
