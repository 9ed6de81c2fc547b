/*
 * Adapts a reader ID and an EventBus to ReaderCallback, using the ID as the tag of every
 * NetworkConnectionEvent it produces.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class ReaderConnection(private val readerId: String, private val reader: EventBus) : ReaderCallback {
    private val log: Logger = LoggerFactory.getLogger(ReaderConnection::class.java)

    override val tag: String
        get() = readerId

    override val config: EventBus
        get() = reader

    /**
     * The listener is started at once and not stored.
     */
    override fun setStateListener(listener: StateListener) { listener.start() }

    /**
     * Each read builds a new event rather than returning a cached one.
     */
    override val result: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionOpened(tag)

    override val token: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionClosed(tag)

    /**
     * The status word is first mapped to a ReaderConnectionInfoType, then wrapped with the tag.
     */
    override fun onStatus(status: StatusWord): NetworkConnectionEvent = NetworkConnectionEvent.connectionInfo(tag, ReaderConnectionInfoType.fromStatusWord(status))

    override val logger: Logger
        get() = log
}
