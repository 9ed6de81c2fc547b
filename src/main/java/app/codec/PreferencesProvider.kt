/*
 * Moves string credentials from a private legacy SharedPreferences file into an encrypted one
 * opened through MobileKeyStore. migrate first checks the legacy file for any of three keys. It
 * then copies up to three values into an encrypted editor and queues their removal on a legacy
 * editor. The removals are committed only after the encrypted commit succeeds, so a failed write
 * keeps the old values. Security and IO failures reach the EventSink as CRYPTO error events, and
 * every path short of full success returns FAILURE.
 */
package app.codec

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.security.GeneralSecurityException

class PreferencesProvider(private val context: Context, private val reporter: EventSink) :
    CredentialSource {

    companion object {
        /**
         * Public string computed once by StringDecryptor when the companion initialises; JvmField
         * exposes it to Java as a plain static field.
         */
        @JvmField
        val VALUE = StringDecryptor.decryptAlt("",
            (Xoroshiro128Source.getSeed() xor 0x948253cfL).toInt().toChar(),
            (SeededLongSource.nextInt() xor 0x10713c49).toChar())
        private val log: Logger = LoggerFactory.getLogger(
            Companion::class.java)
    }

    /**
     * Opens the legacy file in MODE_PRIVATE, so only this app can read it; StringDecryptor builds
     * the file name on every call.
     */
    private fun openPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            StringDecryptor.decrypt(
                "", (Xoroshiro128Source.getSeed() xor 0x9482532dL).toInt()
                    .toChar(), (XorShift128Source.getSeed() xor 0x1006edfbL).toInt()
                    .toChar(), (SeededLongSource.nextInt() xor 0x10713c47).toChar()
            ),
            Context.MODE_PRIVATE
        )
    }

    /**
     * Passes two StringDecryptor results to MobileKeyStore; the declared security and IO
     * exceptions are the ones migrate catches and reports.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun openEncryptedPreferences(context: Context): SharedPreferences {
        return MobileKeyStore.openEncryptedPrefs(
            context,
            StringDecryptor.decryptAlt("",
                (Xoroshiro128Source.getSeed() xor 0x948253e6L).toInt().toChar(),
                (SplitMix64Source.nextLong() xor 0x286f93b1L).toInt().toChar()), StringDecryptor.decryptAlt("",
                (SeededLongSource.nextInt() xor 0x10713ccc).toChar(),
                (XorShift128Source.getSeed() xor 0x1006ed2eL).toInt().toChar())
        )
    }

    /**
     * A key with no stored string leaves both editors unchanged. Otherwise the value is queued for
     * the encrypted file and the key for removal from the legacy file, and both edits wait for the
     * caller's commits.
     */
    private fun migrateKey(
        key: String,
        legacy: SharedPreferences,
        legacyEditor: SharedPreferences.Editor,
        encryptedEditor: SharedPreferences.Editor
    ) {
        val value: String? = legacy.getString(key, null)
        if (value != null) {
            encryptedEditor.putString(key, value)
            legacyEditor.remove(key)
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun migrate(): CredentialSource.Result {
        val legacy = this.openPreferences(context)
        // With none of the checked keys present, no encrypted store is opened and the result is
        // FAILURE; this also holds on a run after a completed migration.
        if (hasLegacyKeys(legacy)) {
            try {
                val encryptedEditor = this.openEncryptedPreferences(context).edit()
                val legacyEditor = legacy.edit()
                this.migrateKey(
                    StringDecryptor.decrypt("", (XorShift128Source.getSeed() xor 0x1006ed9aL).toInt().toChar(),
                        (Xoroshiro128Source.getSeed() xor 0x94825321L).toInt().toChar(),
                        (XorShift128Source.getSeed() xor 0x1006ed24L).toInt().toChar()),
                    legacy, legacyEditor, encryptedEditor)
                this.migrateKey(
                    StringDecryptor.decrypt("", (XorShift128Source.getSeed() xor 0x1006ed3aL).toInt().toChar(),
                        (SeededLongSource.nextInt() xor 0x10713cb3).toChar(),
                        (SplitMix64Source.nextLong() xor 0x286f93b0L).toInt().toChar()),
                    legacy, legacyEditor, encryptedEditor)
                this.migrateKey(
                    StringDecryptor.decryptAlt("",
                        (SeededLongSource.nextInt() xor 0x10713c46).toChar(),
                        (SeededLongSource.nextInt() xor 0x10713c40).toChar()), legacy,
                    legacyEditor, encryptedEditor
                )
                // commit writes synchronously and returns whether it persisted, hence the
                // ApplySharedPref suppression; a false result falls through to FAILURE with
                // nothing removed from the legacy file.
                if (encryptedEditor.commit()) {
                    legacyEditor.commit()
                    return CredentialSource.Result.SUCCESS
                }
            } catch (e: Exception) {
                // Any other exception, such as a ClassCastException from getString on a non-string
                // value, is dropped without reporting and still yields FAILURE.
                if (e is GeneralSecurityException || e is IOException) {
                    this.reporter.onEvent(ErrorEvent(e, ErrorEvent.Type.CRYPTO))
                }
            }
        }

        return CredentialSource.Result.FAILURE
    }

    /**
     * True as soon as any of the three keys holds a string; evaluation stops at the first match.
     */
    private fun hasLegacyKeys(
        legacy: SharedPreferences
    ): Boolean {
        return (legacy.getString(StringDecryptor.decrypt("",
            (Xoroshiro128Source.getSeed() xor 0x94825309L).toInt().toChar(),
            (SplitMix64Source.nextLong() xor 0x286f9391L).toInt().toChar(),
            (SplitMix64Source.nextLong() xor 0x286f93b1L).toInt().toChar()), null) != null
                || legacy.getString(StringDecryptor.decrypt("",
            (Xoroshiro128Source.getSeed() xor 0x94825374L).toInt().toChar(),
            (SeededLongSource.nextInt() xor 0x10713ce5).toChar(),
            (XorShift128Source.getSeed() xor 0x1006ed26L).toInt().toChar()), null) != null
                || legacy.getString(StringDecryptor.decrypt("",
            (SeededLongSource.nextInt() xor 0x10713cda).toChar(),
            (SplitMix64Source.nextLong() xor 0x286f93ffL).toInt().toChar(),
            (Xoroshiro128Source.getSeed() xor 0x94825349L).toInt().toChar()), null) != null)
    }

    /**
     * Delegates to migrate unchanged, adding a declared ApiException for Java callers.
     */
    @Throws(ApiException::class)
    fun migrateKeys(): CredentialSource.Result {
        return this.migrate()
    }
}
