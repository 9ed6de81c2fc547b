package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * Opens a session without privacy keys: commands and responses travel in plain.
 */
public final class DisabledPrivacyKeyset {

    /**
     * Held as given; a null key number is not rejected here.
     */
    private final KeyNumber keyNumber;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }
}
