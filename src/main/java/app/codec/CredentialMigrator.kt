/*
 * Moves a 16-byte key from a file into encrypted shared preferences. migrate reflectively calls a
 * method on the context with keyName and reads the FileInputStream it returns. It commits the
 * key's hex form through getSharedPreferences, then calls a second reflective method on the
 * context with the same name. It answers SUCCESS after that call, FAILURE when the commit fails
 * and NOT_REQUIRED on a FileNotFoundException; every other exception becomes an ApiException with
 * DATA_STORAGE_ENCRYPTION_FAILED.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.GeneralSecurityException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CredentialMigrator(
    private val context: Context,
    private val eventSink: EventSink
) : CredentialSource {

    private val logger: Logger = LoggerFactory.getLogger(CredentialMigrator::class.java)
    /**
     * Computed once when the migrator is made and passed to both reflective calls, so the read and
     * the later call act on the same name.
     */
    private val keyName = StringDecryptor.decryptAlt("", (SplitMix64Source.nextInt() xor 0x286F938C).toChar(), (SplitMix64Source.nextInt() xor 0x286F93BF).toChar())

    override fun migrate(): CredentialSource.Result = try {
        // Methods are looked up and called reflectively; the target's own exception is rethrown unwrapped
        val openFileInput = (try {
            Class.forName(
                StringDecryptor.decrypt(
                    "",
                    (XorShift128Source.getSeed() xor 0x1006EDD4).toChar(),
                    (XorShift128Source.getSeed() xor 0x1006EDC7).toChar(),
                    (Xoroshiro128Source.getSeed() xor 0x94825349.toInt()).toChar()
                )
            ).getMethod(
                StringDecryptor.decryptAlt("", (SplitMix64Source.nextInt() xor 0x286F93C8).toChar(), (XorShift128Source.getSeed() xor 0x1006ED23).toChar()),
                Class.forName(
                    StringDecryptor.decryptAlt("", (SplitMix64Source.nextInt() xor 0x286F93E2).toChar(), (SplitMix64Source.nextInt() xor 0x286F93B4).toChar())
                )
            ).invoke(context, keyName)
        } catch (e: InvocationTargetException) {
            // Rethrowing the cause, not the InvocationTargetException, lets a
            // FileNotFoundException from the invoked method reach the NOT_REQUIRED handler instead
            // of the generic one.
            throw e.cause!!
        }) as FileInputStream
        // use closes the stream on every exit from the block, including both returns at its end
        // and any exception thrown inside.
        openFileInput.use {
            val keyBytes = ByteArray(16)
            // One read must fill all 16 bytes: a 10-byte file returns 10 and an empty one returns
            // -1, and both end in the ApiException. Bytes after the first 16 are not looked at.
            if (it.read(keyBytes) != 16) {
                throw ApiException(
                    InternalErrorCode.INTERNAL_ERROR,
                    StringDecryptor.decrypt(
                        "",
                        (XorShift128Source.getSeed() xor 0x1006ED7D).toChar(),
                        (SeededLongSource.nextInt() xor 0x10713CB4).toChar(),
                        (XorShift128Source.getSeed() xor 0x1006ED25).toChar()
                    )
                )
            }
            // commit writes synchronously and reports whether it succeeded. The 16 key bytes are
            // stored as 32 hex characters, and only a successful commit leads to the second
            // reflective call.
            if (getSharedPreferences(context).edit().putString(
                    StringDecryptor.decryptAlt(
                        "",
                        (XorShift128Source.getSeed() xor 0x1006EDB4).toChar(),
                        (SeededLongSource.nextInt() xor 0x10713C41).toChar()
                    ),
                    HexUtils.toHex(keyBytes)
                ).commit()
            ) {
                (try {
                    Class.forName(
                        StringDecryptor.decryptAlt("", (SplitMix64Source.nextInt() xor 0x286F9320).toChar(), (SeededLongSource.nextInt() xor 0x10713C43).toChar())
                    ).getMethod(
                        StringDecryptor.decrypt(
                            "",
                            (Xoroshiro128Source.getSeed() xor 0x9482537C.toInt()).toChar(),
                            (Xoroshiro128Source.getSeed() xor 0x94825338.toInt()).toChar(),
                            (SeededLongSource.nextInt() xor 0x10713C47).toChar()
                        ),
                        Class.forName(
                            StringDecryptor.decrypt(
                                "",
                                (SeededLongSource.nextInt() xor 0x10713C22).toChar(),
                                (XorShift128Source.getSeed() xor 0x1006ED58).toChar(),
                                (SplitMix64Source.nextInt() xor 0x286F93B5).toChar()
                            )
                        )
                    ).invoke(context, keyName)
                } catch (e: InvocationTargetException) {
                    throw e.cause!!
                }) as Boolean
                // SUCCESS depends on the commit alone; the Boolean the second call returns does
                // not change it.
                return@use CredentialSource.Result.SUCCESS
            }
            return@use CredentialSource.Result.FAILURE
        }
    } catch (notFound: FileNotFoundException) {
        CredentialSource.Result.NOT_REQUIRED
    } catch (exception: Exception) {
        // GeneralSecurityException and IOException, such as from opening the encrypted preferences
        // or reading the file, are first reported to the event sink as STORAGE_ERROR. Other
        // exceptions are rethrown without an event, and all of them end with the same error code.
        when (exception) {
            is GeneralSecurityException, is IOException -> {
                eventSink.onEvent(
                    ErrorEvent(
                        exception,
                        ErrorEvent.Type.STORAGE_ERROR
                    )
                )
            }
        }
        throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, exception)
    }

    companion object {
        @JvmField
        var divisor = 2
        @JvmField
        var remainder = 0
        @JvmField
        var step = 1
        @JvmField
        var limit = 76

        @JvmStatic
        fun computeLimit(): Int = 89
    }

    /**
     * Opens the encrypted preferences through MobileKeyStore under two computed names. The
     * exceptions it declares are the ones migrate reports as storage errors.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun getSharedPreferences(context: Context): SharedPreferences {
        val p = MobileKeyStore.openEncryptedPrefs(context, StringDecryptor.decrypt("", (SeededLongSource.nextInt() xor 0x10713C23).toChar(), (SplitMix64Source.nextInt() xor 0x286F9300).toChar(), (SeededLongSource.nextInt() xor 0x10713C40).toChar()), StringDecryptor.decrypt("", (SplitMix64Source.nextInt() xor 0x286F9309).toChar(), (XorShift128Source.getSeed() xor 0x1006ED2F).toChar(), (SeededLongSource.nextInt() xor 0x10713C41).toChar()))
        if (((step + limit) * limit) % divisor != remainder) { limit = 40; remainder = computeLimit() }
        return p
    }
}
