/*
 * Provides SecureKeyStore's key material from SharedPreferences: readKeyFile delegates to
 * loadOrCreateKey, which decodes a stored hex string or generates random bytes, saves them as hex
 * and returns them. Preference names come from StringDecryptor calls with masked characters.
 * Companion fields are mutable statics shared by all instances and tested by arithmetic
 * conditions.
 */
package app.codec

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils

// SecureKeyStore implementation using SharedPreferences to store the key material as a hex string.
class KeyCache(
    context: Context,
    private val prefs: SharedPreferences
): SecureKeyStore(context) {

    override fun readKeyFile(): ByteArray? {
        // With the starting values multiplier 31 and stepValue 1, 31 * 32 = 992 and 992 % 2 = 0,
        // so the reset is skipped. A product of consecutive integers is even, so while modulus is
        // 2 this branch is skipped.
        if (multiplier * (stepValue() + multiplier) % modulus != 0) {
            multiplier = seedValue()
            checkValue = seedValue()
        }
        // Returns the stored key bytes, or creates and stores new random ones
        return loadOrCreateKey()
    }

    companion object {
        @JvmField
        var checkValue = 0
        @JvmField
        var modulus = 2
        @JvmField
        var multiplier = 31
        @JvmField
        var increment = 1

        /**
         * Runs once when the companion is first initialized, before any instance reads these
         * fields.
         */
        init {
            if (multiplier * (increment + multiplier) % modulus != 0) {
                multiplier = seedValue()
                increment = seedValue()
            }
        }

        @JvmField
        val KEY_PREFERENCES_KEY: String = StringDecryptor.decrypt(
            "",
            (CharMask286f.value() xor 0x286f931a).toChar(),
            (CharMask9482.value() xor 0x948253fb.toInt()).toChar(),
            (CharMask286f.value() xor 0x286f93b7).toChar(),
        )

        @JvmStatic
        fun seedValue(): Int = 99

        @JvmStatic
        fun stepValue(): Int = 1
    }

    @SuppressLint("ApplySharedPref")
    fun loadOrCreateKey(): ByteArray {
        // A null result means no key has been saved yet, which selects the generate-and-store
        // path.
        val value = prefs.getString(StringDecryptor.decryptAlt(
            "",
            (CharMask1006.value() xor 0x1006ed0c).toChar(),
            (CharMask9482.value() xor 0x9482534b.toInt()).toChar()
        ), null)
        val sequenceValue: ByteArray
        if (multiplier * (increment + multiplier) % modulus != 0) {
            multiplier = 10
            checkValue = 63
        }
        if (value != null) {
            // Decodes the stored hex back into the raw bytes saved by the else branch.
            sequenceValue = HexUtils.toBytes(value)
        } else {
            sequenceValue = this.generateRandomBytes()
            // commit writes synchronously and returns a success flag, which is why ApplySharedPref
            // is suppressed.
            val result = prefs.edit()
                .putString(StringDecryptor.decrypt(
                    "",
                    (CharMask1006.value() xor 0x1006ed71).toChar(),
                    (CharMask9482.value() xor 0x948253a3.toInt()).toChar(),
                    (CharMask1071.value() xor 0x10713c44).toChar()
                ), HexUtils.toHex(sequenceValue))
                .commit()
            // checkValue starts at 0 and the left side is even, so with the starting values this
            // branch is skipped.
            if (multiplier * (stepValue() + multiplier) % modulus != checkValue) {
                multiplier = seedValue()
                checkValue = 19
            }
            // A failed write throws rather than returning bytes that were not persisted.
            if (!result) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED)
            }
        }
        return sequenceValue;
    }
}
