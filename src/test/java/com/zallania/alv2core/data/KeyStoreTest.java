/*
 * Tests the key database through KeyDbHelper, KeyRecord, KeyDbRecord and AesKey against a real
 * Robolectric SQLite file. A guest key is written from a 220-byte card read plus a 120-byte
 * position read. Its blocks are stored encrypted and read back decrypted by either record class. A
 * version-11 file is built by hand to check that opening it with KeyDbHelper upgrades it to
 * version 16. Session keys are looked up and updated by MAC address.
 */
package com.zallania.alv2core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.KeyDbRecord;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The key store in alv2_key_db.db: guest keys (alv2_key, encrypted at rest) and session keys (aes_key). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A key read of 220 bytes: the basic, ext1, ext2 and free blocks. */
    private static byte[] cardData(int seed) {
        // Each byte is the seed plus its index, cut to one byte, so keys built from different
        // seeds differ at every position.
        byte[] data = new byte[220];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (seed + i);
        }
        return data;
    }

    /** A position read of 120 bytes: pos (option byte 7), room, five room ids, ci, co, tz and name. */
    private static byte[] attributes(int room, String name) {
        byte[] pos = new byte[48];
        pos[0] = 7;
        // The layout is 48 pos bytes, the room, five room ids (room + 1 and four zeros), ci 1000,
        // co 2000, tz 9 and a 30-byte name padded with zeros: 48 + 4 + 20 + 8 + 8 + 2 + 30 = 120.
        return ByteBuffer.allocate(120).put(pos).putInt(room).putInt(room + 1).putInt(0).putInt(0).putInt(0)
                .putInt(0).putLong(1000).putLong(2000).putShort((short) 9)
                .put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 30)).array();
    }

    @Test
    public void guestKeysAreStoredEncryptedTenAtMostAndLoadedDecrypted() {
        SQLiteDatabase db = new KeyDbHelper(app).getWritableDatabase();
        byte[] card = cardData(1);
        // The two-argument constructor takes the whole card read and the position read, and insert
        // returns the new row id.
        long id = new KeyRecord(card, attributes(101, "Guest")).insert(db);

        Cursor row = db.query("alv2_key", new String[]{"basic"}, null, null, null, null, null);
        row.moveToNext();
        // Both sides are cut to 28 bytes, the basic block, so the stored bytes are compared with
        // the plain bytes even if the stored blob is longer.
        assertFalse(Arrays.equals(Arrays.copyOf(card, 28), Arrays.copyOf(row.getBlob(0), 28)));
        row.close();

        // the service loads a key by its id
        KeyDbRecord key = KeyDbRecord.load(db, id);
        // The four blocks are 28, 48, 48 and 96 bytes long. Joined in order, they must give back
        // the original 220 bytes.
        ByteBuffer sent = ByteBuffer.allocate(220).put(key.getCardData1()).put(key.getCardData2())
                .put(key.getCardData3()).put(key.getCardData4());
        assertArrayEquals(card, sent.array());
        assertEquals(101, key.getRoom());
        // Only the nonzero room id 102 survives as a stay room, and the four zero ids are dropped.
        assertEquals(List.of(102L), key.getStayRooms());
        assertEquals(7, key.getKeyOption());
        // Check-out is the co value 2000 read as milliseconds, and the name below comes back
        // without its zero padding.
        assertEquals(new Date(2000), key.getCheckOut());
        assertEquals(9, key.getTimeZone());
        assertEquals("Guest", key.getKeyName());
        // An id with no row gives null.
        assertNull(KeyDbRecord.load(db, id + 1));

        // a block of the wrong length is refused; the eleventh key too
        assertEquals(-1, new KeyRecord(new byte[27], new byte[48], new byte[48]).insert(db));
        // Keys 2 to 10 bring the count to ten, which is the most the table takes, so the next
        // insert is refused.
        for (int i = 2; i <= 10; i++) {
            assertTrue(new KeyRecord(cardData(i), attributes(100 + i, "k")).insert(db) > 0);
        }
        assertEquals(-1, new KeyRecord(cardData(11), attributes(111, "k")).insert(db));
        List keys = KeyRecord.loadAll(db);
        assertEquals(10, keys.size());
        // loadAll returns the keys in insertion order here, so index 9 holds seed 10, and its
        // second block is bytes 28 to 75 of that card read.
        assertArrayEquals(Arrays.copyOfRange(cardData(10), 28, 76), ((KeyRecord) keys.get(9)).getCardData2());

        KeyRecord.deleteAll(db);
        // After deleteAll, no keys are left to load.
        assertEquals(0, KeyRecord.loadAll(db).size());
    }

    @Test
    public void aVersion11DatabaseGetsItsStayRoomsMovedAndItsKeysEncrypted() {
        SQLiteDatabase old = app.openOrCreateDatabase("alv2_key_db.db", Context.MODE_PRIVATE, null);
        // In the hand-built version-11 schema, stay rooms live in the separate room2 table keyed
        // by alv2_key_id, and the blocks are stored as plain bytes.
        old.execSQL("create table alv2_key (_id INTEGER PRIMARY KEY AUTOINCREMENT, basic BLOB, ext1 BLOB, ext2 BLOB,"
                + " free BLOB, pos BLOB, room INTEGER, ci INTEGER, co INTEGER, tz INTEGER, key_name TEXT, created INTEGER)");
        old.execSQL("create table room2 (alv2_key_id INTEGER, room INTEGER)");
        byte[] card = cardData(3);
        ContentValues values = new ContentValues();
        values.put("basic", Arrays.copyOfRange(card, 0, 28));
        values.put("ext1", Arrays.copyOfRange(card, 28, 76));
        values.put("ext2", Arrays.copyOfRange(card, 76, 124));
        values.put("free", Arrays.copyOfRange(card, 124, 220));
        values.put("pos", new byte[48]);
        values.put("room", 201);
        long id = old.insert("alv2_key", null, values);
        old.execSQL("insert into room2 values (?, ?)", new Object[]{id, 202});
        old.execSQL("insert into room2 values (?, ?)", new Object[]{id, 203});
        // The file is closed before KeyDbHelper opens it, so the helper sees version 11 and runs
        // its upgrade.
        old.setVersion(11);
        old.close();

        SQLiteDatabase db = new KeyDbHelper(app).getWritableDatabase();
        // The upgrade must reach version 16, drop room2 and encrypt the existing basic block.
        assertEquals(16, db.getVersion());
        assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where name='room2'", null));
        Cursor row = db.query("alv2_key", new String[]{"basic"}, null, null, null, null, null);
        row.moveToNext();
        assertFalse(Arrays.equals(Arrays.copyOf(card, 28), Arrays.copyOf(row.getBlob(0), 28)));
        row.close();

        KeyRecord key = (KeyRecord) KeyRecord.loadAll(db).get(0);
        // The two room2 rows become the key's stay rooms in insertion order, and the basic block
        // decrypts back to the plain bytes.
        assertEquals(List.of(202L, 203L), key.getStayRooms());
        assertArrayEquals(Arrays.copyOf(card, 28), key.getCardData1());
        // After the upgrade, a lookup in the session-key table returns null rather than failing.
        assertNull(AesKey.findByMac(db, "00:11:22:33:44:55"));
    }

    @Test
    public void sessionKeysAreFoundAndUpdatedByMac() {
        SQLiteDatabase db = new KeyDbHelper(app).getWritableDatabase();
        AesKey key = new AesKey();
        key.setMac("00:11:22:33:44:55");
        key.setKey(new byte[]{1, 2, 3});
        key.setCheckOut(new Date(5000));
        key.insert(db);
        // A MAC with no row gives null.
        assertNull(AesKey.findByMac(db, "66:77:88:99:AA:BB"));

        AesKey found = AesKey.findByMac(db, "00:11:22:33:44:55");
        assertArrayEquals(new byte[]{1, 2, 3}, found.getKey());
        // The created time written on insert is read back unchanged.
        assertEquals(key.getCreated(), found.getCreated());
        found.setKey(new byte[]{4});
        // update replaces the stored key, so the next lookup by the same MAC returns {4}.
        found.update(db);
        assertArrayEquals(new byte[]{4}, AesKey.findByMac(db, "00:11:22:33:44:55").getKey());
    }
}
