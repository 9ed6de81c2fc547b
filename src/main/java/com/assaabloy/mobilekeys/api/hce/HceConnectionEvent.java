package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.ble.Reader;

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
}
