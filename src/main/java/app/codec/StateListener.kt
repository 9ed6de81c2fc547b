package app.codec

import android.os.SystemClock

/**
 * Times one reader session for the analytics: [start] when it opens, [stop] when it ends, which
 * reports how long it ran to the event sink.
 */
class StateListener(private val sink: EventSink?) {
    private var startedAt = -1L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        // A stop without a start, or a second stop, reports nothing. A duration over Int.MAX_VALUE
        // milliseconds wraps in toInt.
        if (startedAt >= 0) sink?.onEvent(SingleIntBundle((SystemClock.elapsedRealtime() - startedAt).toInt()))
        startedAt = -1L
    }
}
