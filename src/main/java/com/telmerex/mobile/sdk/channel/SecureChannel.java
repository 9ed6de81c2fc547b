package com.telmerex.mobile.sdk.channel;

import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.model.AccessMode;
import com.telmerex.mobile.sdk.model.ChannelSlot;

/**
 * Secure channel used for authenticated and encrypted exchanges.
 */
public interface SecureChannel {
    /**
     * Opens the channel on the given slot with the given access mode.
     */
    void initialize(ChannelSlot slot, AccessMode mode) throws ChannelException;

    boolean skipsTableSecret();

    boolean usesInternalKey();

    byte[] createIv() throws ChannelException;

    byte[] createKey() throws ChannelException;

    /**
     * The index selects the table (10 config, 11 files) whose key and iv the indexed calls use;
     * loading a table checks its secret, creating a secret selects the table.
     */
    void loadTableWithKey(int index, byte[] key, byte[] iv, byte[] data) throws ChannelException;

    byte[] createTableSecret(int index, byte[] data) throws ChannelException;

    byte[] encrypt(byte[] data) throws ChannelException;

    void encrypt(int index, ApduCommand2 command) throws ChannelException;

    /**
     * Undoes encrypt on the command's data, in place.
     */
    void decrypt(int index, ApduCommand2 command) throws ChannelException;

    byte[] createTableSecretWithKey(int index, byte[] key, byte[] data) throws ChannelException;

    void loadTable(int index, byte[] key, byte[] data) throws ChannelException;
}
