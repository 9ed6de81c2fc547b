package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Data that travels wrapped under the session's key-encryption keys.
 */
public interface KekProtected {

    /**
     * Called with the session's KEK pair; being void, it changes this object's own state.
     */
    void protect(SymmetricKeyPair kek);
}
