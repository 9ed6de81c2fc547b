/*
 * Checks the byte layouts that archive entries and records write, by reading them back with
 * VarintCodec and a local string reader. An entry writes a tag word, its first field, the number
 * passed to write and its checksum. The records it produces or resolves write their timestamp
 * first and then their content. The last test reads a mixed stream down to its end, so each layout
 * must have exactly the length read back.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's records: each writes its time, then its content, as varints and length-prefixed strings. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Mirrors the length-prefixed string layout: a varint byte count, then that many bytes decoded
     * with the platform's default charset.
     */
    private static String readString(ByteArrayInputStream in) throws IOException {
        byte[] bytes = new byte[(int) VarintCodec.readVarint(in)];
        in.read(bytes);
        return new String(bytes);
    }

    @Test
    public void anEntryWritesItsTagIndexAndChecksumsAndItsTreeBecomesOneOfItsRecords() throws Exception {
        ArchiveEntry entry = new ArchiveEntry(7, 2, 5, 4096);
        entry.setChecksum(0x123456);
        JsonNameList out = new JsonNameList();
        entry.write(out, 99);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // The first varint packs the entry's second and third constructor arguments: (2 << 3) | 5
        // = 16 + 5 = 21, with 5 in the low three bits.
        assertEquals((2 << 3) | 5, VarintCodec.readVarint(in));
        assertEquals(7, VarintCodec.readVarint(in));
        // 99 is the value passed to write, not any constructor argument, and it comes before the
        // checksum.
        assertEquals(99, VarintCodec.readVarint(in));
        // Only the low 20 bits of the checksum come back: 0x123456 & 0xFFFFF = 0x23456.
        assertEquals(0x23456, VarintCodec.readVarint(in));

        JsonTree tree = new JsonTree();
        JsonStore reader = tree.getOrCreateChild(new NodeKey("reader"));
        // The same key yields the same object each time, and a new key yields a new one; "lock" is
        // created here empty, so it is written later as {} after "reader".
        assertSame(reader.getObject(), tree.getOrCreateChild(new NodeKey("reader")).getObject());
        assertNotSame(reader.getObject(), tree.getOrCreateChild(new NodeKey("lock")).getObject());
        reader.getObject().put("rssi", -60);
        // The record resolved from the tree keeps the entry that produced it as its owner.
        Persistable record = entry.resolveIn(tree);
        assertSame(entry, record.getOwner());
        out = new JsonNameList();
        record.writeTo(out);
        in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(record.getTimestamp(), VarintCodec.readVarint(in));
        assertEquals("", readString(in)); // its name is a hidden string
        assertEquals("{\"reader\":{\"rssi\":-60},\"lock\":{}}", readString(in));
    }

    @Test
    public void valueTextAndNamedRecordsWriteTheirTimeFirst() throws IOException {
        ArchiveEntry entry = new ArchiveEntry(1, 1, 0, 0);
        JsonNameList out = new JsonNameList();
        LongRecord value = new LongRecord(entry, 300);
        value.writeTo(out);
        TextMessage text = new TextMessage(entry, "door opened");
        text.writeTo(out);
        entry.newChild("keys.bin", "keys").writeTo(out);
        new LongHolder(() -> 42).writeLong(out);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(value.getTimestamp(), VarintCodec.readVarint(in));
        assertEquals(300, VarintCodec.readVarint(in));
        assertEquals(text.getTimestamp(), VarintCodec.readVarint(in));
        assertEquals("door opened", readString(in));
        // The named record's timestamp is read and dropped, since only its two strings are
        // checked.
        VarintCodec.readVarint(in);
        assertEquals("keys.bin", readString(in));
        assertEquals("keys", readString(in));
        assertEquals(42, VarintCodec.readVarint(in));
        // LongHolder writes only the supplier's value, with no timestamp, and nothing may follow
        // it.
        assertEquals(0, in.available());
    }
}
