package app.codec

import java.util.concurrent.TimeUnit

/** How often and how soon a scheduled task is retried. */
class BackoffPolicy(val initialDelay: Int, val timeUnit: TimeUnit, val multiplier: Int, val maxRetries: Int) {
    /**
     * If each retry multiplies the last delay, the five retries wait 1, 2, 4, 8 and 16 seconds.
     */
    companion object {
        /** One second, doubling, five retries. */
        @JvmStatic
        fun defaultTimeout() = BackoffPolicy(1000, TimeUnit.MILLISECONDS, 2, 5)
    }
}
