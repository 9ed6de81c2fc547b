package androidx.security.crypto;

import android.content.Context;

/**
 * Stand-in for androidx.security-crypto's MasterKey (served as an AAR only). No key is made in a
 * keystore: EncryptedSharedPreferences here encrypts nothing.
 */
public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    public static final class Builder {
        public Builder(Context context, String alias) {
        }

        public Builder setKeyScheme(KeyScheme scheme) {
            return this;
        }

        public MasterKey build() {
            return new MasterKey();
        }
    }
}
