package app.codec

import android.os.SystemClock

/** The time in milliseconds that LeaseClaim measures its lease by. */
interface Clock2 {
    fun now(): Long
}

/** Clock2 over Android's monotonic clock. */
class SystemClock2 : Clock2 {
    /**
     * elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so a lease is
     * not moved by setting the time.
     */
    override fun now(): Long = SystemClock.elapsedRealtime()
}
