/*
 * Immutable record of a network reader connection event, created only through three static
 * factories because the constructor is private. Opened and closed events always carry
 * INFO_NO_INFO. Only connectionInfo has event type INFO and a caller-chosen info type.
 */
package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * A connection to a network reader opened, closed, or reported a status.
 */
public final class NetworkConnectionEvent {

    private final String readerId;
    private final ReaderConnectionEventType eventType;
    private final ReaderConnectionInfoType infoType;

    /**
     * Private, so each event type is paired with its info type only as the factories allow.
     */
    private NetworkConnectionEvent(String readerId, ReaderConnectionEventType eventType, ReaderConnectionInfoType infoType) {
        this.readerId = readerId;
        this.eventType = eventType;
        this.infoType = infoType;
    }

    public static NetworkConnectionEvent connectionOpened(String readerId) {
        return new NetworkConnectionEvent(readerId, ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    public static NetworkConnectionEvent connectionClosed(String readerId) {
        return new NetworkConnectionEvent(readerId, ReaderConnectionEventType.CLOSED, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    /**
     * The info type is stored as passed, without a check.
     */
    public static NetworkConnectionEvent connectionInfo(String readerId, ReaderConnectionInfoType infoType) {
        return new NetworkConnectionEvent(readerId, ReaderConnectionEventType.INFO, infoType);
    }
}
