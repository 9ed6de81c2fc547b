package app.codec

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface ReaderCallback {
    fun onStatus(
        status: StatusWord
    ): Any? {
        return null
    }
    fun setStateListener(listener: StateListener)
    val token: Any?
    val config: EventBus
    val logger: Logger
    val tag: String?
    val result: Any?

    /** The session with the keys ended, after a failure or when the reader let go. */
    fun endSession() {}
}
