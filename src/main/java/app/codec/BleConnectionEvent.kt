package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

/** A BLE opening: opened (with its type), closed (with the reader's result) or failed (with its status). */
class BleConnectionEvent(
    private val reader: Reader,
    private val openingType: OpeningType?,
    private val result: OpeningResult?,
    private val status: OpeningStatus?,
) {
    fun tell(listener: ReaderConnectionListener) {
        // The status is checked first, so an event with a status counts as failed even if it
        // carries a result. Opened and failed events need an opening type, or !! throws.
        when {
            status != null -> listener.onReaderConnectionFailed(reader, openingType!!, status)
            result != null -> listener.onReaderConnectionClosed(reader, result)
            else -> listener.onReaderConnectionOpened(reader, openingType!!)
        }
    }
}
