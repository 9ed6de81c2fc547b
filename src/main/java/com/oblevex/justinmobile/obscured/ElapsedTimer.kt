package com.oblevex.justinmobile.obscured

import android.os.SystemClock
import java.util.Locale

/**
 * Time since the last unlocking started, for the logs.
 */
object ElapsedTimer {
    /**
     * Zero until markStart is first called, so elapsedSeconds then counts from boot.
     */
    private var start = 0L

    fun markStart() {
        start = SystemClock.elapsedRealtime()
    }

    val elapsedSeconds: Double
        get() = (SystemClock.elapsedRealtime() - start) / 1000.0

    /**
     * Locale.US keeps the decimal point a dot: 1250 ms prints as 1.250.
     */
    fun formatElapsedSeconds(): String = String.format(Locale.US, "%.3f", elapsedSeconds)
}
