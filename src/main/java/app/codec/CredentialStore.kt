package app.codec

/**
 * Where the secure element's vault is kept between sessions: the pages of its records and the
 * data that comes with them. SecureChannel loads it when it opens and stores it when it closes.
 */
interface CredentialStore {
    fun load(): ByteStore

    /** Stores the records unless they are the ones stored last; true when they were stored. */
    fun storeIfChanged(chunks: Array<ByteArray>): Boolean

    fun clear()
}
