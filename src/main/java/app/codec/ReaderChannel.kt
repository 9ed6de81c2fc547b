package app.codec

/** A channel that carries a reader's command APDUs to the keys and their answers back. */
interface ReaderChannel {
    val isOpen: Boolean
    val mode: Int

    /**
     * One command APDU in, its response APDU out.
     */
    fun transmit(message: ByteArray): ByteArray

    fun needsReopen(): Boolean

    fun copy(): ReaderChannel

    fun getSessionId(): String?

    /** Opens the channel; returns what the reader is to be sent first, if anything. */
    fun connect(): ByteArray?
}
