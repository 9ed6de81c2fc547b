/*
 * Declares cryptographic operations on byte arrays and APDU commands, selected by an int crypto or
 * group argument. getSlot, isAuthenticated and isReady are the only methods that do not declare
 * CryptoException.
 */
package com.telmerex.mobile.sdk.crypto;

import com.telmerex.mobile.sdk.model.AccessMode;
import com.telmerex.mobile.sdk.model.ApduCommand2;
import com.telmerex.mobile.sdk.model.ChannelSlot;

public interface CryptoApi {
    ChannelSlot getSlot();

    /**
     * Takes three key arrays, whereas updateKey takes only the first two kinds.
     */
    void initializeKeys(int crypto, byte[] keyEnc, byte[] keyMac, byte[] keyMes) throws CryptoException;

    void bindSlot(ChannelSlot slot, AccessMode mode) throws CryptoException;

    byte[] getSessionKey() throws CryptoException;

    void applyCommand(int group, ApduCommand2 command) throws CryptoException;

    boolean isAuthenticated();

    void verifyCommand(int group, ApduCommand2 command) throws CryptoException;

    byte[] getChallenge() throws CryptoException;

    boolean isReady();

    byte[] processData(byte[] data) throws CryptoException;

    byte[] computeMac(int crypto, byte[] keydata, byte[] data) throws CryptoException;

    void updateKey(int crypto, byte[] keyEnc, byte[] keyMac) throws CryptoException;

    byte[] encryptData(int crypto, byte[] data) throws CryptoException;
}
