/*
 * Checks two kinds of lock record under Robolectric. An eight-byte audit record is decoded and
 * then written as an audit_log row, whose columns are read back. A sixteen-byte status is saved,
 * replaced in memory and loaded again. Dates are compared to the minute.
 */
package com.zallania.alv2core.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the lock reports: audit records (log_db.db) and its last NG status (ng.dat). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockRecordsTest {
    /**
     * JUnit builds a new instance for each test, so each test reads the application Robolectric
     * set up for it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds both sides as unpadded y-m-d h:m strings, so a failure shows the two dates side by
     * side. Calendar months count from 0, hence the +1 (October is 9), and seconds are not
     * compared.
     */
    private static void assertMinute(int year, int month, int day, int hour, int minute, Calendar c) {
        assertEquals(year + "-" + month + "-" + day + " " + hour + ":" + minute,
                c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " "
                        + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
    }

    @Test
    public void anAuditRecordIsDecodedAndLogged() {
        // 2025-10-15 12:10, battery bits 3; room type 7, room 0x01234, error bit set
        AuditLog record = new AuditLog(new byte[]{0x33, 0x4F, 0x61, 0x58, 7, 0x01, 0x23, 0x41});
        // The expected 12:10 is read in the JVM's default time zone, the one Calendar.getInstance
        // uses.
        Calendar date = Calendar.getInstance();
        date.setTime(record.getDate());
        assertMinute(2025, 10, 15, 12, 10, date);
        assertEquals(3, record.getBattery());
        assertEquals(7, record.getRoomType());
        assertEquals(0x01234, record.getRoom());

        LogDbHelper helper = new LogDbHelper(app);
        helper.open();
        record.insert(helper.getDatabase());
        // With no selection or order, the test takes the first row returned and expects it to be
        // the one just inserted.
        Cursor row = helper.getDatabase().query("audit_log", new String[]{"room", "error", "battery", "date"},
                null, null, null, null, null);
        row.moveToNext();
        assertEquals(0x01234, row.getLong(0));
        assertEquals(1, row.getInt(1));
        assertEquals(3, row.getInt(2));
        // The date column holds the record's time as epoch milliseconds and is compared exactly.
        assertEquals(record.getDate().getTime(), row.getLong(3));
        row.close();
        helper.close();
    }

    @Test
    public void theLastStatusIsSavedAndLoadedBack() {
        StatusStore status = StatusStore.getInstance(app);
        status.parseStatus(new byte[]{5, 2, 1, 3, 0x33, 0x4F, 0x61, 0x40, 0, 0, 0x01, 0x65, 0, 0, 0, 0});
        status.save(app);
        // Parsing sixteen zero bytes between save and load means the values asserted after load
        // must come from the saved copy, not from the first parse.
        status.parseStatus(new byte[16]);
        status.load(app);
        assertEquals(5, status.getError());
        assertEquals(2, status.getRoomType());
        assertEquals(1, status.getSpNo());
        assertEquals(3, status.getBattery());
        assertEquals(0x165, status.getRoom());
        Calendar date = Calendar.getInstance();
        date.setTime(status.getDate());
        assertMinute(2025, 10, 15, 12, 10, date);
    }
}
