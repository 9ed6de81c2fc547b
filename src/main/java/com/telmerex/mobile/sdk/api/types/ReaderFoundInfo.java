package com.telmerex.mobile.sdk.api.types;

import java.util.UUID;

/**
 * A reader found by a scan.
 */
public interface ReaderFoundInfo {

    UUID getReaderUuid();

    int getRssi();

    long getTimestamp();
}
