package app.codec

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils

/**
 * The storage that CredentialStore2 migrates from when the preferences hold its key: AES-GCM as
 * SecureChannel2, under the key kept (hex) in those preferences under KeyCache's name for it.
 */
class SecureStorage(private val prefs: SharedPreferences) : BaseStorage() {

    /**
     * The key is read on every call, so after reset both encrypt and decrypt throw
     * DATA_STORAGE_DECRYPTION_FAILED.
     */
    private fun key(): ByteArray = prefs.getString(KeyCache.KEY_PREFERENCES_KEY, null)?.let { HexUtils.toBytes(it) }
        ?: throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED)

    override fun encryptPayload(plaintext: ByteArray, sek: String?): ApduResponse2 {
        // Each payload gets a fresh random 16-byte IV, stored beside the ciphertext for
        // decryptPayload.
        val iv = CipherUtils.randomBytes(16)
        return ApduResponse2(CipherUtils.encryptAesGcm(plaintext, key(), iv), iv, sek)
    }

    override fun decryptPayload(response: ApduResponse2): ByteArray = CipherUtils.decryptAesGcm(response.ciphertext, key(), response.iv)

    /**
     * Strings pass through unchanged, including null.
     */
    override fun normalize(input: String?): String? = input

    override fun isReady(): Boolean = prefs.contains(KeyCache.KEY_PREFERENCES_KEY)

    override fun reset() {
        // apply updates memory at once and disk later, so isReady turns false right away.
        prefs.edit().remove(KeyCache.KEY_PREFERENCES_KEY).apply()
    }
}
