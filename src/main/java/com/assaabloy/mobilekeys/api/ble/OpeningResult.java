package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening ended, with the status payload the reader sent back.
 */
public final class OpeningResult {

    private final OpeningStatus openingStatus;
    private final byte[] statusPayload;

    public OpeningResult(OpeningStatus openingStatus, byte[] statusPayload) {
        this.openingStatus = openingStatus;
        // Copied in and out, so neither the caller's array nor a returned one can change this
        // result. Null becomes an empty array.
        this.statusPayload = statusPayload == null ? new byte[0] : statusPayload.clone();
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    /** The reader's payload; empty when it sent none. */
    public byte[] getStatusPayload() {
        return statusPayload.clone();
    }
}
