package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for androidx.security-crypto's EncryptedSharedPreferences (served as an AAR only): it
 * hands back the plain SharedPreferences of the given file. Nothing is encrypted.
 */
public final class EncryptedSharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
