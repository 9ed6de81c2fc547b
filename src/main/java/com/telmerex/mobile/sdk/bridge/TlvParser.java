package com.telmerex.mobile.sdk.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits bytes into tag, length (one byte each) and value fields, kept in their order; the tag
 * is not kept, fields are found by their place.
 */
public class TlvParser {

    private final List<TlvField> fields = new ArrayList<>();

    /**
     * A length running past the end throws, so a cut field is never returned.
     */
    public void parse(byte[] data) throws Exception {
        // Fields of an earlier call go first; a throw leaves the fields parsed before the cut.
        fields.clear();
        int i = 0;
        while (i < data.length) {
            // A lone trailing byte has no length byte after it. Empty data gives no fields.
            if (i + 2 > data.length) {
                throw new Exception("TLV header cut");
            }
            // Masked so lengths 128 to 255 are not negative; 0x90 gives 144.
            int length = data[i + 1] & 0xFF;
            if (i + 2 + length > data.length) {
                throw new Exception("TLV value cut");
            }
            fields.add(new TlvField(Arrays.copyOfRange(data, i + 2, i + 2 + length)));
            // Tag byte, length 3, three value bytes: the next field starts 5 bytes on.
            i += 2 + length;
        }
    }

    /**
     * Throws for an index with no field.
     */
    public TlvField getField(int index) {
        return fields.get(index);
    }
}
