/*
 * Turns a session into a function that passes each status word to the session's connection and
 * posts any non-null result to the connection's config.
 */
package app.codec

import com.assaabloy.seos.access.apdu.StatusWord

internal class StatusWordMapper(
    val session: SeosReaderSession2,
) : (StatusWord) -> Unit? {
    override fun invoke(p1: StatusWord): Unit? = handleStatus(p1)

    fun handleStatus(status: StatusWord): Unit? =
        SeosReaderSession2.getConnection(session).onStatus(status)?.let { SeosReaderSession2.getConnection(session).config.post(it) }
}
