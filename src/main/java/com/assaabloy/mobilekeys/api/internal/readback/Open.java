package com.assaabloy.mobilekeys.api.internal.readback;

/**
 * Opens a readback exchange with the server for a key: the key's id and nonce.
 */
public final class Open {

    private final String id;
    private final String nonce;

    public Open(String id, String nonce) {
        // Neither value is checked; null is kept as given.
        this.id = id;
        this.nonce = nonce;
    }
}
