/*
 * Keeps each table's AES key in the Android key store, under an alias built from the table index,
 * and creates the key on first use. The rest of the channel work comes from ProtectionBasic, which
 * gets its keys through internalKey. initialize must run before internalKey, because it sets
 * whether new keys ask for StrongBox.
 */
package com.telmerex.mobile.sdk.protection;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.telmerex.mobile.sdk.channel.ChannelException;
import com.telmerex.mobile.sdk.model.AccessMode;
import com.telmerex.mobile.sdk.model.ChannelSlot;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

/**
 * Protection by the system: each table's key lives in the Android key store (StrongBox-backed for
 * HW_PROTECTION) and never in the database, which keeps only the iv and the table secret.
 */
public class ProtectionSystem extends ProtectionBasic {

    private static final String KEY_STORE = "AndroidKeyStore";

    private boolean hardware;

    @Override
    public void initialize(ChannelSlot slot, AccessMode mode) throws ChannelException {
        super.initialize(slot, mode);
        // Only HW_PROTECTION asks for StrongBox; every other slot gets a key store key without it.
        hardware = slot == ChannelSlot.HW_PROTECTION;
    }

    @Override
    public boolean usesInternalKey() {
        return true;
    }

    @Override
    protected Key internalKey(int index) throws ChannelException {
        String alias = "telmerex.plugin.table." + index;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            // An existing key is reused as it is, so a later change of slot does not move a key
            // into or out of StrongBox.
            if (!keyStore.containsAlias(alias)) {
                // Turning off randomized encryption lets callers pass their own iv, which the key
                // store would otherwise refuse.
                KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7, KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false);
                // StrongBox can be requested only from API 28 (P) on, so on older versions a
                // hardware slot still gets an ordinary key.
                if (hardware && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    spec.setIsStrongBoxBacked(true);
                }
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(spec.build());
                generator.generateKey();
            }
            return keyStore.getKey(alias, null);
        } catch (Exception e) {
            throw new ChannelException(e);
        }
    }
}
