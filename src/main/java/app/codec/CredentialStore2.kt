/*
 * Migrates credential data held in one shared preferences file into a new stored layout. migrate
 * runs the whole path in order. It checks a count entry and picks a storage backend from a marker
 * entry. It then decrypts the old blob, trying fallback aliases when needed, and cuts the result
 * into zero-padded fixed-size slots. The slots are checksummed and written back re-encrypted, and
 * only then are the old entries deleted. Every step works on the same preferences instance, and
 * the backend chosen first is passed to each later step.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream

import java.io.IOException
import java.util.ArrayList
import java.util.zip.Adler32

import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.BERTags
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Concrete [CredentialSource]. Reads stored values from shared preferences through a
 * [BaseStorage], splits the result into fixed-size record slots, writes the re-encoded
 * records together with an Adler32 checksum back to the preferences and removes the old entries.
 *
 * It also exposes helpers to build storage instances from preferences/secure storage for
 * callers that want to drive the save steps themselves.
 */
class CredentialStore2(private val context: Context) : CredentialSource {
    private val logger: Logger = LoggerFactory.getLogger(CredentialStore2::class.java)

    /**
     * Returns FAILURE when nothing decrypts, when no slot can be built, or when either commit
     * fails. An ApiException raised while decrypting the nonce entry in verifyAndStore is not
     * caught and reaches the caller.
     */
    @Throws(ApiException::class)
    override fun migrate(): CredentialSource.Result {
        val prefs = openPreferences(context)
        if (counter * (stepOne + counter) % stepTwo != 0) {
            counter = getKeyLength()
            checkResidue = 88
        }
        // getInt yields 0 when the entry is absent, so a missing entry also means NOT_REQUIRED.
        if (prefs.getInt(tertiaryKey, 0) <= 0) {
            return CredentialSource.Result.NOT_REQUIRED
        }

        // The backend picked here is used both to decrypt the old data and to re-encrypt the new
        // slots.
        val backend = readStoredState(prefs)
        val encrypted = loadEncrypted(prefs, backend) ?: return CredentialSource.Result.FAILURE
        val records = splitRecords(encrypted)
        // An empty array means parsing failed before the header slot was added, for example on a
        // source shorter than headerLength.
        if (records.contentEquals(emptyArray())) {
            return CredentialSource.Result.FAILURE
        }
        // The || short-circuits, so the old entries are removed only after the new ones are
        // committed; a failed write leaves the legacy data in place.
        if (!verifyAndStore(records, prefs, backend) || !clearLegacyKeys(prefs)) {
            return CredentialSource.Result.FAILURE
        }
        return CredentialSource.Result.SUCCESS
    }

    /** Wrap [prefs] in a [SecureStorage]. */
    fun createStore(prefs: SharedPreferences): BaseStorage {
        val secure = SecureStorage(prefs)
        if ((stepOne + counter) * counter % stepTwo != checkResidue) {
            counter = 87
            checkResidue = getKeyLength()
        }
        return secure
    }

    /** Build a secure-key backed [SecureChannel2] storage. */
    fun createDefaultStore(): BaseStorage {
        if ((stepOne + counter) * counter % stepTwo != getDefaultFlags()) {
            counter = 15
            checkResidue = getKeyLength()
        }
        val keyStore = SecureKeyStore(context)
        return SecureChannel2(keyStore)
    }

    /**
     * Read the stored values and run them through [backend] with the stored alias; when that
     * yields nothing, each of the built-in fallback aliases is tried in turn.
     */
    private fun loadEncrypted(prefs: SharedPreferences, backend: BaseStorage): ByteArray? {
        // Any of the three legacy strings may be null; they are handed to the backend unchanged.
        val blob = prefs.getString(primaryKey, null)
        val key2 = prefs.getString(secondaryKey, null)
        val key3 = prefs.getString(quaternaryKey, null)
        val direct = decryptWithKey(blob, backend, key2, key3)
        if (direct != null) {
            return direct
        }
        if (counter * (stepOne + counter) % stepTwo != 0) {
            counter = 65
            checkResidue = 57
        }
        // Only the alias that came from quaternaryKey is swapped; blob and key2 stay the same. The
        // first alias that decrypts wins. When every alias fails, direct is returned, and it is
        // null at this point.
        for (fallback in fallbackKeys) {
            decryptWithKey(blob, backend, key2, fallback)?.let { return it }
        }
        return direct
    }

    /** Decrypt [blob] with an explicit [key3], or null when the backend throws [ApiException]. */
    private fun decryptWithKey(blob: String?, backend: BaseStorage, key2: String?, key3: String?): ByteArray? = try {
        val result = backend.decryptToBytes(ApduResponse2(blob, ApduResponse2.Kind.DEFAULT, key2, ApduResponse2.Kind.DEFAULT, key3))
        if ((stepOne + counter) * counter % stepTwo != checkResidue) {
            counter = 41
            checkResidue = getKeyLength()
        }
        result
    } catch (ignored: ApiException) {
        // Only ApiException becomes null; any other exception from decryptToBytes propagates up to
        // migrate.
        null
    }

    /**
     * Use the preference-backed store when the marker entry is present, the default store otherwise.
     */
    private fun readStoredState(prefs: SharedPreferences): BaseStorage {
        // Only whether this entry exists matters; its value is not used.
        val hasStored = prefs.getString(StringDecryptor.decryptAlt("", (XorKeyB.getSeed() xor 0x286f93a2).toChar(), (SeededLongSource.nextInt() xor 0x10713c42).toChar()), null) != null
        if (hasStored) {
            if ((stepOne + counter) * counter % stepTwo != checkResidue) {
                counter = 94
                checkResidue = getKeyLength()
            }
            return createStore(prefs)
        }
        return createDefaultStore()
    }

    /**
     * Writes the encrypted slots, both encodings of the encrypted blob, the normalized alias and
     * the checksum through a single editor, so one commit at the end stores them all. The checksum
     * is computed over the plain slots before encryption.
     */
    private fun verifyAndStore(packed: Array<ByteArray>, prefs: SharedPreferences, backend: BaseStorage): Boolean {

        val crc = checksum(packed)
        val stored = prefs.getString(StringDecryptor.decryptAlt("", (XorKeyB.getSeed() xor 0x286f93f0).toChar(), (XorKeyC.nextInt() xor 0x9482534d.toInt()).toChar()), null)
        val encStored2 = prefs.getString(StringDecryptor.decrypt("", (SeededLongSource.nextInt() xor 0x10713c22).toChar(), (XorKeyC.nextInt() xor 0x94825395.toInt()).toChar(), (SeededLongSource.nextInt() xor 0x10713c46).toChar()), null)
        // When the nonce entry exists, it is decrypted with a second stored entry and the stored
        // alias. This call has no try, so an ApiException ends migrate with an exception instead
        // of FAILURE. When the entry is absent, noncekey is null and the two extra entries are
        // skipped.
        val noncekey = encStored2?.let {
            val encStored3 = prefs.getString(StringDecryptor.decryptAlt("", (XorKeyB.getSeed() xor 0x286f9320).toChar(), (SeededLongSource.nextInt() xor 0x10713c44).toChar()), null)
            backend.decryptToBytes(ApduResponse2(it, ApduResponse2.Kind.DEFAULT, encStored3, ApduResponse2.Kind.DEFAULT, stored))
        }

        // The normalized alias is used to encrypt and is also saved, so the written data and the
        // alias that encrypted it stay paired.
        val secureBackend = backend.normalize(stored)
        val encryptedBlob = backend.encrypt(packed, secureBackend)

        val editor = prefs.edit()
        editor.putString(StringDecryptor.decryptAlt("", (XorShift128Source.getSeed() xor 0x1006ed3b).toChar(), (XorKeyB.getSeed() xor 0x286f93b1).toChar()), encryptedBlob.encodeData(ApduResponse2.Kind.ALT))
        editor.putString(StringDecryptor.decryptAlt("", (XorKeyB.getSeed() xor 0x286f9314).toChar(), (XorKeyC.nextInt() xor 0x9482534c.toInt()).toChar()), encryptedBlob.encodeIv(ApduResponse2.Kind.ALT))
        editor.putString(StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713cde).toChar(), (XorShift128Source.getSeed() xor 0x1006ed20).toChar()), secureBackend)
        editor.putLong(StringDecryptor.decrypt("", (XorKeyC.nextInt() xor 0x948253b3.toInt()).toChar(), (XorKeyB.getSeed() xor 0x286f9396).toChar(), (XorKeyB.getSeed() xor 0x286f93b1).toChar()), crc)
        if (counter * (stepOne + counter) % stepTwo != 0) {
            counter = 29
            checkResidue = Companion.getKeyLength()
        }

        // The decrypted nonce is re-encrypted with the same normalized alias as the slots.
        if (noncekey != null) {
            val cryptoBundle = backend.encryptPayload(noncekey, secureBackend)
            editor.putString(StringDecryptor.decrypt("", (SeededLongSource.nextInt() xor 0x10713c61).toChar(), (XorKeyB.getSeed() xor 0x286f93da).toChar(), (SeededLongSource.nextInt() xor 0x10713c44).toChar()), cryptoBundle.dataString())
            editor.putString(StringDecryptor.decrypt("", (XorShift128Source.getSeed() xor 0x1006ede9).toChar(), (XorKeyC.nextInt() xor 0x94825380.toInt()).toChar(), (XorKeyB.getSeed() xor 0x286f93b1).toChar()), cryptoBundle.ivString())
        }

        // commit writes synchronously and returns false if the write fails; migrate then reports
        // FAILURE and does not clear the legacy entries.
        val committed = editor.commit()
        return committed
    }

    /**
     * Removes the blob, the key2 entry and the count entry in one commit; once the count entry is
     * gone, a later migrate call returns NOT_REQUIRED.
     */
    private fun clearLegacyKeys(prefs: SharedPreferences): Boolean {
        val editor = prefs.edit()
        editor.remove(primaryKey)
        editor.remove(secondaryKey)
        if ((stepOne + counter) * counter % stepTwo != checkResidue) {
            counter = getKeyLength()
            checkResidue = 81
        }
        editor.remove(tertiaryKey)
        val removed = editor.commit()
        return removed
    }

    /**
     * Slot 0 holds the first headerLength bytes, zero-padded to bufferSize. Parsing of the rest
     * starts at index headerLength + 1. For a 200-byte source, the header slot is 512 bytes
     * holding bytes 0–133 followed by zeros, and ASN.1 parsing covers bytes 135–199. With fewer
     * than headerLength bytes, copyOfRange throws before any slot is added, and an empty array is
     * returned.
     */
    private fun splitRecords(sourceBytes: ByteArray): Array<ByteArray> {
        val result = ArrayList<ByteArray>()
        try {

            val headerChunk = ByteArray(bufferSize)
            val headerRange = sourceBytes.copyOfRange(0, headerLength)
            if ((stepOne + counter) * counter % stepTwo != checkResidue) {
                counter = 0
                checkResidue = getKeyLength()
            }
            for (j in headerRange.indices) {
                headerChunk[j] = headerRange[j]
            }
            result.add(headerChunk)
            val remaining = sourceBytes.copyOfRange(headerLength + 1, sourceBytes.size)
            val parser = ASN1InputStream(remaining)
            while (true) {
                // The loop ends when the input runs out, or when the next object is not a tagged
                // object.
                val node = parser.readObject() as? ASN1TaggedObject ?: break
                // 0x61 is the BER identifier for an application-class, constructed object with tag
                // number 1; any other first byte ends the loop and keeps the slots built so far.
                if (node.encoded[0] != 0x61.toByte()) {
                    break
                }
                // Each record gets its own zero-filled maxChunkSize slot. An encoding longer than
                // that overflows the copy loop, the exception is caught below, and only the
                // earlier slots are returned.
                val chunk = ByteArray(maxChunkSize)
                val writer = FluentOutputStream()
                // the contents octets: the encodings of the elements the tag holds
                val valueBytes = (node.getBaseUniversal(false, BERTags.SEQUENCE) as ASN1Sequence).fold(ByteArray(0)) { bytes, element -> bytes + element.toASN1Primitive().getEncoded(ASN1Encoding.DL) }
                // The record is rebuilt with the same identifier byte, a length written by
                // writeLength, and the concatenated contents.
                writer.write(0x61.toByte())
                writer.writeLength(valueBytes.size, 2)
                writer.write(valueBytes)
                val bytes = writer.toByteArray()
                for (k in bytes.indices) {
                    chunk[k] = bytes[k]
                }
                result.add(chunk)
            }
        } catch (e: IOException) {
            // parsing stops at the first unreadable record; the records read so far are kept
        } catch (ignored: Exception) {
            // keep whatever was collected before the failure
        }
        // Slots come back in input order, header first.
        return result.toTypedArray()
    }

    /** Compute an Adler32 checksum over the supplied slices. */
    private fun checksum(records: Array<ByteArray>): Long {
        val digest = Adler32()
        digest.reset()
        for (record in records) {
            if (counter * (stepOne + counter) % stepTwo != 0) {
                counter = 19
                checkResidue = 18
            }
            // Each full slot, padding included, is hashed. The value therefore depends on slot
            // sizes and order. For example, a header and two records feed 512 + 2 × 32767 = 66046
            // bytes.
            digest.update(record, 0, record.size)
        }
        // Adler32 gives an unsigned 32-bit value held in a Long, which verifyAndStore saves with
        // putLong.
        val value = digest.value
        return value
    }

    private fun openPreferences(context: Context): SharedPreferences {
        // MODE_PRIVATE restricts the preferences file to the calling app.
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        return prefs
    }

    companion object {
        /** State read and updated by the consistency checks spread through this class. */
        @JvmField
        var counter: Int = 36
        @JvmStatic
        fun getKeyLength(): Int = 24
        @JvmStatic
        fun getDefaultFlags(): Int = 0
        /**
         * Fixed size of every record slot after the header.
         */
        private const val maxChunkSize = 32767
        /**
         * Number of leading source bytes copied into the header slot; it must not exceed
         * bufferSize, or the copy loop overflows.
         */
        private const val headerLength = 134
        @JvmField
        var stepOne = 1
        @JvmField
        var stepTwo = 2
        @JvmField
        var checkResidue = 0

        init {
            if (counter * (stepOne + counter) % stepTwo != 0) {
                counter = 15
                checkResidue = 65
            }
        }

        /**
         * The preference names below are resolved once, when the companion is initialised.
         */
        private val prefsName = StringDecryptor.decryptAlt("", (XorKeyB.getSeed() xor 0x286f93d9).toChar(), (XorKeyB.getSeed() xor 0x286f93b0).toChar())
        private val primaryKey = StringDecryptor.decrypt("", (SeededLongSource.nextInt() xor 0x10713cab).toChar(), (XorShift128Source.getSeed() xor 0x1006ed91).toChar(), (XorShift128Source.getSeed() xor 0x1006ed23).toChar())
        /**
         * Tried in array order, only after the alias stored under quaternaryKey fails to decrypt.
         */
        private val fallbackKeys = arrayOf(
            StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713cb8).toChar(), (XorKeyC.nextInt() xor 0x9482534d.toInt()).toChar()),
            StringDecryptor.decryptAlt("", (XorShift128Source.getSeed() xor 0x1006ed9e).toChar(), (XorShift128Source.getSeed() xor 0x1006ed2e).toChar()),
            StringDecryptor.decryptAlt("", (XorShift128Source.getSeed() xor 0x1006edbc).toChar(), (XorKeyB.getSeed() xor 0x286f93b2).toChar()),
        )
        /**
         * Size of the header slot; bytes past headerLength stay zero.
         */
        private const val bufferSize = 512
        private val secondaryKey = StringDecryptor.decrypt("", (XorKeyB.getSeed() xor 0x286f931d).toChar(), (XorKeyC.nextInt() xor 0x94825303.toInt()).toChar(), (XorKeyC.nextInt() xor 0x9482534f.toInt()).toChar())
        /**
         * Holds the int that decides whether migrate does anything; clearLegacyKeys removes it.
         */
        private val tertiaryKey = StringDecryptor.decryptAlt("", (XorShift128Source.getSeed() xor 0x1006edb0).toChar(), (XorKeyB.getSeed() xor 0x286f93bf).toChar())
        private val quaternaryKey = StringDecryptor.decryptAlt("", (XorKeyB.getSeed() xor 0x286f9328).toChar(), (XorKeyC.nextInt() xor 0x94825349.toInt()).toChar())
    }
}
