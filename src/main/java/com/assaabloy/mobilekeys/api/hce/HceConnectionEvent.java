package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

/**
 * An NFC reader's connection opened, closed (with Android's deactivation reason), or reported a
 * status.
 */
public final class HceConnectionEvent {

    private final Reader reader;
    private final ReaderConnectionEventType eventType;
    private final int reason;
    private final ReaderConnectionInfoType infoType;

    /** @param reason the deactivation reason of a CLOSED event, -1 otherwise */
    public HceConnectionEvent(Reader reader, ReaderConnectionEventType eventType, int reason, ReaderConnectionInfoType infoType) {
        this.reader = reader;
        this.eventType = eventType;
        this.reason = reason;
        this.infoType = infoType;
    }

    /**
     * Tells the listener: the connection opened or closed, or (INFO) a command ended with other
     * status than success. A tap on the reader is a proximity opening.
     */
    public void tell(ReaderConnectionListener listener) {
        // NFC always reports PROXIMITY, since an NFC opening is a tap.
        if (eventType == ReaderConnectionEventType.OPENED) {
            listener.onReaderConnectionOpened(reader, OpeningType.PROXIMITY);
        } else if (eventType == ReaderConnectionEventType.CLOSED) {
            // Every close reports SUCCESS with no further data, whatever the deactivation reason.
            listener.onReaderConnectionClosed(reader, new OpeningResult(OpeningStatus.SUCCESS, null));
        } else if (infoType != ReaderConnectionInfoType.INFO_NO_INFO) {
            listener.onReaderConnectionFailed(reader, OpeningType.PROXIMITY, OpeningStatus.FAILED);
        }
    }
}
