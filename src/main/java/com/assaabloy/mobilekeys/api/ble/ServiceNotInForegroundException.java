package com.assaabloy.mobilekeys.api.ble;

/**
 * Scanning was asked for while the app is in the background, which the configuration does not
 * allow.
 */
public class ServiceNotInForegroundException extends IllegalStateException {

    /**
     * Unchecked, as an IllegalStateException, so callers need not declare it.
     */
    public ServiceNotInForegroundException(String message) {
        super(message);
    }
}
