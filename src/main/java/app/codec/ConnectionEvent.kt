/*
 * Builds HCE connection events of three kinds: opened, closed and info. Each call constructs a new
 * NfcReader, and -1 fills the code wherever no code applies.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

fun openedEvent(): HceConnectionEvent {
    return HceConnectionEvent(
        NfcReader(),
        ReaderConnectionEventType.OPENED,
        -1,
        ReaderConnectionInfoType.INFO_NO_INFO
    )
}

/**
 * Only the closed event takes a code from the caller, and its info type is always INFO_NO_INFO.
 */
fun closedEvent(code: Int): HceConnectionEvent {
    return HceConnectionEvent(
        NfcReader(),
        ReaderConnectionEventType.CLOSED,
        code,
        ReaderConnectionInfoType.INFO_NO_INFO
    )
}

fun infoEvent(type: ReaderConnectionInfoType): HceConnectionEvent {
    return HceConnectionEvent(
        NfcReader(),
        ReaderConnectionEventType.INFO, -1, type
    )
}
