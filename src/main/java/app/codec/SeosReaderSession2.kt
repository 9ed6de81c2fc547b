/*
 * Adapts a ReaderSession to a lazily created channel: process sends each APDU's bytes through
 * transceive, which passes non-success status words to StatusWordMapper. Construction and close
 * each post a callback value to its config when one is present. When transceive throws, the
 * callback session ends before the status bytes are returned.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

class SeosReaderSession2(
    keys: MobileKeys,
    private val connection: ReaderCallback,
    private val listener: SessionLimits
) : ReaderSession
{
    private val session: SeosReaderChannel by lazy(SessionProvider(this, keys))

    // The cast needs keys to be a MobileKeysImpl, or construction throws ClassCastException.
    private val handle: StateListener = StateListener((keys as MobileKeysImpl).eventSink)

    init
    {
        connection.result?.let()
        {
            handle.start()
            connection.config.post(it)
        }
    }
    // Every use of the channel goes through here, so the first call to close, isSessionOpen or
    // transceive creates it.
    @JvmName("channel") private fun getSession() = session

    override fun close()
    {
        connection.endSession()
        getSession().close()
        connection.token?.let()
        {
            connection.setStateListener(handle)
            connection.config.post(it)
        }
    }

    override fun isSessionOpen(): Boolean = getSession().isOpen

    override fun process(command: ApduCommand): ApduResult
    {
        val input = command.toBytes()
        return transceive(input)
    }

    fun transceive(input: ByteArray): ApduResult
    {
        val handler = StatusWordMapper(this)

        return try
        {
            val response = getSession().transceive(input)
            val statusWord = response.status

            // The mapper is told about the error, but the response bytes are still returned.
            if (statusWord != StatusWord.NO_ERROR)
                handler(statusWord)
            ApduResult(response.bytes)
        }
        catch (exception: Exception)
        {
            // The reader gets FILE_NOT_FOUND when the failure carries no status word
            val statusWord = (exception as? StatusWordException)?.statusWord
            val result = (statusWord ?: StatusWord.FILE_NOT_FOUND).toBytes()
            connection.endSession()

            // The mapper is told UNKNOWN when no status word was carried.
            handler(statusWord ?: StatusWord.UNKNOWN)
            ApduResult(result)
        }
    }
    companion object
    {
        // Lets other code read the private callback and limits.
        fun getConnection(it: SeosReaderSession2) = it.connection

        fun getListener(it: SeosReaderSession2) = it.listener
    }
}
