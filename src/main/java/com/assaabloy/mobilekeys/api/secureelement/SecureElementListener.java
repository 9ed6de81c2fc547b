package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Registered on a SecureElementConnection and removed with unregisterListener.
 */
public interface SecureElementListener {

    /** The keys or data held by the secure element changed. */
    void onSecureElementChange();
}
