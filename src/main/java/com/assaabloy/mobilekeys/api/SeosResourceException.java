package com.assaabloy.mobilekeys.api;

import java.io.IOException;

/**
 * A SEOS resource could not be opened, read, written or closed.
 */
public class SeosResourceException extends IOException {

    /**
     * An IOException, so callers catching IOException catch this too; the cause is kept.
     */
    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
