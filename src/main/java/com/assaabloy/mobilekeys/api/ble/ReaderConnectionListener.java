package com.assaabloy.mobilekeys.api.ble;

/**
 * Told when a connection to a reader opens, fails or closes.
 */
public interface ReaderConnectionListener {

    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    /**
     * A failure reports the opening type tried; a close reports only the result.
     */
    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);
}
