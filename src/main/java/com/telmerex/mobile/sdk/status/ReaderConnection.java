package com.telmerex.mobile.sdk.status;

/**
 * The plugin's answer to a command exchanged with an LC interface.
 */
public class ReaderConnection {

    private final boolean successful;

    public ReaderConnection(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
