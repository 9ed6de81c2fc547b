/*
 * Keeps an AES key and iv for each table index in two maps and remembers the index selected last.
 * Creating or loading a table's secret selects that table: the key and a copy of the iv are
 * stored, then the text "table <index>" is encrypted with AES-CBC. Because the same key and iv
 * always give the same secret, loading compares that result with the stored secret. Records are
 * sealed with AES-GCM under the table's key and a fresh random nonce, with the index byte as
 * authenticated data. Without a stored key, any record call on that index throws.
 */
package com.telmerex.mobile.sdk.protection;

import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.channel.ChannelException;
import com.telmerex.mobile.sdk.channel.SecureChannel;
import com.telmerex.mobile.sdk.model.AccessMode;
import com.telmerex.mobile.sdk.model.ChannelSlot;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Software protection: each table has an AES key and iv that the database keeps beside it, a
 * secret that proves the key fits the table (its name encrypted under key and iv), and records
 * encrypted with AES-GCM under a fresh nonce bound to the table.
 */
public class ProtectionBasic implements SecureChannel {

    private static final int KEY_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Key> keys = new HashMap<>();
    private final Map<Integer, byte[]> ivs = new HashMap<>();
    /**
     * Stays -1 until a secret is created or loaded; the one-argument encrypt uses this index, so
     * it throws until then.
     */
    private int table = -1;

    @Override
    public void initialize(ChannelSlot slot, AccessMode mode) throws ChannelException {
        if (slot == null || mode == null) {
            throw new ChannelException("No protection slot");
        }
    }

    @Override
    public boolean skipsTableSecret() {
        return false;
    }

    @Override
    public boolean usesInternalKey() {
        return false;
    }

    @Override
    public byte[] createIv() {
        // 16 bytes, the AES block size that the CBC iv must have.
        return randomBytes(16);
    }

    @Override
    public byte[] createKey() {
        return randomBytes(KEY_LENGTH);
    }

    @Override
    public void loadTableWithKey(int index, byte[] secret, byte[] iv, byte[] key) throws ChannelException {
        checkSecret(index, secret, createTableSecretWithKey(index, iv, key));
    }

    @Override
    public byte[] createTableSecretWithKey(int index, byte[] iv, byte[] key) throws ChannelException {
        return select(index, new SecretKeySpec(key, "AES"), iv);
    }

    @Override
    public byte[] createTableSecret(int index, byte[] iv) throws ChannelException {
        // Throws in this class because internalKey does; loadTable fails the same way.
        return select(index, internalKey(index), iv);
    }

    @Override
    public void loadTable(int index, byte[] secret, byte[] iv) throws ChannelException {
        checkSecret(index, secret, createTableSecret(index, iv));
    }

    /**
     * AES-CBC under the key and iv of the table selected last, so the same bytes give the same
     * result.
     */
    @Override
    public byte[] encrypt(byte[] data) throws ChannelException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Example: "table 3" is 7 bytes and pads to one 16-byte block.
            cipher.init(Cipher.ENCRYPT_MODE, key(table), new IvParameterSpec(ivs.get(table)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void encrypt(int index, ApduCommand2 command) throws ChannelException {
        // Each record gets a new nonce, so sealing the same data twice gives different bytes.
        byte[] nonce = randomBytes(NONCE_LENGTH);
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, index, nonce, command.getData());
        // The stored layout is the nonce, then the ciphertext with its 16-byte tag: a 20-byte
        // record becomes 12 + 20 + 16 = 48 bytes.
        byte[] data = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, data, NONCE_LENGTH, sealed.length);
        command.setData(data);
    }

    @Override
    public void decrypt(int index, ApduCommand2 command) throws ChannelException {
        byte[] data = command.getData();
        // Data shorter than a nonce cannot be split; a record that is too short for its tag fails
        // inside the cipher and comes out as a ChannelException.
        if (data.length < NONCE_LENGTH) {
            throw new ChannelException("Record too short");
        }
        command.setData(gcm(Cipher.DECRYPT_MODE, index, Arrays.copyOf(data, NONCE_LENGTH),
                Arrays.copyOfRange(data, NONCE_LENGTH, data.length)));
    }

    /**
     * The key a table has where the database does not keep one; software protection has none.
     */
    protected Key internalKey(int index) throws ChannelException {
        throw new ChannelException("No internal key in software protection");
    }

    private byte[] select(int index, Key key, byte[] iv) throws ChannelException {
        keys.put(index, key);
        // Stores a copy, so later changes to the caller's array do not alter the table's iv.
        ivs.put(index, iv.clone());
        // Set before encrypt runs, since encrypt reads the selected table.
        table = index;
        return encrypt(("table " + index).getBytes(StandardCharsets.UTF_8));
    }

    private void checkSecret(int index, byte[] stored, byte[] expected) throws ChannelException {
        if (!Arrays.equals(stored, expected)) {
            // Dropping the key makes later record calls on this index throw until a fitting key is
            // loaded.
            keys.remove(index);
            throw new ChannelException("Key does not fit table " + index);
        }
    }

    private Key key(int index) throws ChannelException {
        Key key = keys.get(index);
        if (key == null) {
            throw new ChannelException("Table " + index + " has no key");
        }
        return key;
    }

    private byte[] gcm(int mode, int index, byte[] nonce, byte[] data) throws ChannelException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key(index), new GCMParameterSpec(128, nonce));
            // The index, cast to one byte, is authenticated data, so opening a record under a
            // different index byte fails the tag check even with the same key.
            cipher.updateAAD(new byte[]{(byte) index});
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new ChannelException(e);
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
