package app.codec

/** A table of keys: its bytes and the entry it describes. */
interface KeyTable {
    fun entry(): Entry

    fun bytes(): ByteArray

    interface Entry
}
