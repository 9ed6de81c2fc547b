package com.telmerex.mobile.sdk.buffer;

import java.io.ByteArrayOutputStream;

/**
 * The response a connection context collects for its caller; a context reset empties it.
 */
public class ResponseBuffer {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void reset() {
        // Sets the count back to zero and keeps the capacity already allocated.
        data.reset();
    }
}
