/*
 * Runs the key library end to end under Robolectric, printing rather than asserting. The launcher
 * call is expected to throw. A guest key built from fixed card bytes and a packed attribute block
 * is then inserted through KeyRecord, and its stored blob is read both raw and through
 * KeyDbRecord. Last, an audit record is decoded.
 */
package examples;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.ble.Alv2Launcher;
import com.zallania.alv2core.ble.KeyDbRecord;
import com.zallania.alv2core.data.AuditLog;
import com.zallania.alv2core.data.KeyDbHelper;
import com.zallania.alv2core.data.KeyRecord;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ALV2 lock-key library (com/zallania): the launcher's licence check refuses the serial, so no
 * lock is reached; behind it, a guest key is stored encrypted and loaded the way the service loads
 * it, and a lock's audit record is decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Alv2KeyService {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // An IllegalArgumentException is printed and the run goes on; any other exception
            // fails the test.
            new Alv2Launcher(app, "ALV2-0001-4F2A-9C1E").startAuth(1, -70, -65, 10000);
        } catch (IllegalArgumentException e) {
            System.out.println("Launcher: " + e.getMessage() + " (the licence check refuses every serial)");
        }

        KeyDbHelper helper = new KeyDbHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        byte[] card = new byte[220];
        // Filling the card with 0x5A gives known plain bytes, so storedBasic can show whether the
        // stored blob differs from them.
        Arrays.fill(card, (byte) 0x5A);
        // copyOf pads the ten UTF-8 bytes of the name with zeros up to 30; a longer name would be
        // cut at 30.
        byte[] name = Arrays.copyOf("Guest 1203".getBytes(StandardCharsets.UTF_8), 30);
        // The big-endian block fills all 120 bytes exactly (48 + 4 + 4 + 16 + 8 + 8 + 2 + 30), so
        // one more byte would throw BufferOverflowException. The second time is 86,400,000 ms, one
        // day, after the first.
        byte[] attributes = ByteBuffer.allocate(120).put(new byte[48]).putInt(1203).putInt(1204).put(new byte[16])
                .putLong(System.currentTimeMillis()).putLong(System.currentTimeMillis() + 86400000L)
                .putShort((short) 9).put(name).array();
        // The returned id is the one KeyDbRecord.load is given below.
        long id = new KeyRecord(card, attributes).insert(db);
        System.out.println("Stored key " + id + " for room 1203; its card data at rest begins "
                + storedBasic(db) + " (plain: 5A5A...)");
        KeyDbRecord key = KeyDbRecord.load(db, id);
        System.out.println("Loaded as for a connection: room " + key.getRoom() + ", stay rooms " + key.getStayRooms()
                + ", name \"" + key.getKeyName() + "\", card data begins " + String.format("%02X%02X...", key.getCardData1()[0], key.getCardData1()[1])
                + ", until " + key.getCheckOut());

        AuditLog audit = new AuditLog(new byte[]{0x33, 0x4F, 0x61, 0x58, 7, 0x01, 0x23, 0x41});
        System.out.println("Audit record: " + audit.getDate() + ", room type " + audit.getRoomType()
                + ", room " + audit.getRoom() + ", battery " + audit.getBattery());
        helper.close();
    }

    /**
     * Reads the first row's basic blob straight from alv2_key, bypassing KeyDbRecord. %02X prints
     * a negative byte as its unsigned value, so 0x5A shows as 5A and -1 as FF. A blob shorter than
     * two bytes throws.
     */
    private static String storedBasic(SQLiteDatabase db) {
        Cursor c = db.query("alv2_key", new String[]{"basic"}, null, null, null, null, null);
        c.moveToNext();
        byte[] stored = c.getBlob(0);
        c.close();
        return String.format("%02X%02X...", stored[0], stored[1]);
    }
}
