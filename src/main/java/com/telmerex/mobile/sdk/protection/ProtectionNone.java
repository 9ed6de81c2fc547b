/*
 * Implements SecureChannel with no protection. Data passes through unchanged, skipsTableSecret
 * reports that no table secret is used, and every operation that would make or load one throws
 * ChannelException. createIv and createKey still return 16 fresh random bytes each, so callers
 * that store an iv and a key get well-formed ones.
 */
package com.telmerex.mobile.sdk.protection;

import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.channel.ChannelException;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.model.AccessMode;
import com.telmerex.mobile.sdk.model.ChannelSlot;

import java.security.SecureRandom;

/**
 * No protection (the legacy plain store): records stay as they are and tables have no secret; the
 * key and iv the database asks for are made but protect nothing.
 */
public class ProtectionNone implements SecureChannel {

    /**
     * One generator per object, used by randomBytes for both keys and ivs.
     */
    private final SecureRandom random = new SecureRandom();

    @Override
    public void initialize(ChannelSlot slot, AccessMode mode) {
    }

    @Override
    public boolean skipsTableSecret() {
        return true;
    }

    @Override
    public boolean usesInternalKey() {
        return false;
    }

    @Override
    public byte[] createIv() {
        return randomBytes();
    }

    @Override
    public byte[] createKey() {
        return randomBytes();
    }

    @Override
    public void loadTableWithKey(int index, byte[] secret, byte[] iv, byte[] key) {
    }

    @Override
    public byte[] createTableSecret(int index, byte[] iv) throws ChannelException {
        throw new ChannelException("No table secret without protection");
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // Returns a copy rather than the array itself, so changing the result leaves the caller's
        // data untouched.
        return data.clone();
    }

    /**
     * Leaves the command as it is, and decrypt below does the same, so a command comes out of an
     * encrypt and decrypt round trip unchanged.
     */
    @Override
    public void encrypt(int index, ApduCommand2 command) {
    }

    @Override
    public void decrypt(int index, ApduCommand2 command) {
    }

    @Override
    public byte[] createTableSecretWithKey(int index, byte[] iv, byte[] key) throws ChannelException {
        throw new ChannelException("No table secret without protection");
    }

    @Override
    public void loadTable(int index, byte[] secret, byte[] iv) throws ChannelException {
        throw new ChannelException("No table secret without protection");
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }
}
