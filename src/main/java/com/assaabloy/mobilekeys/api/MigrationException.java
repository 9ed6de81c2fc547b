package com.assaabloy.mobilekeys.api;

/**
 * Data stored by an earlier SDK version could not be moved to the current format.
 */
public class MigrationException extends Exception {

    /**
     * Checked; the two-argument form keeps the cause of the failed migration.
     */
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
