/*
 * Pairs a time with a message and formats them as minutes, seconds and milliseconds in the default
 * time zone, without the hour; for example, 5 min 7 s 42 ms gives "05:07.042 text".
 */
package com.zallania.alv2core.data;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimedMessage {
    public Date time;
    public String message;

    public TimedMessage(Date time, String message) {
        this.time = time;
        this.message = message;
    }

    @Override
    public String toString() {
        Calendar c = Calendar.getInstance();
        c.setTime(this.time);
        return String.format(Locale.JAPANESE, "%02d:%02d.%03d %s", c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND), this.message);
    }
}
