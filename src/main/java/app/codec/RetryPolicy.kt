package app.codec

import android.content.SharedPreferences

/** Whether an event that could not be tracked is tracked again: while it has retries left. */
@Suppress("UNUSED_PARAMETER")
class RetryPolicy(device: String, preferences: SharedPreferences) {
    /**
     * Zero or below ends retries: an event made with 1 retry stops at 0.
     */
    fun shouldRetry(counter: Int): Boolean = counter > 0
}
