/*
 * Persists an array of byte chunks and an optional hex-decoded byte value in SharedPreferences,
 * and rewrites them only when a SHA-256 digest of the chunks changes. storeIfChanged hashes the
 * chunks and compares the result with the digest in memory; on a mismatch, persistState writes the
 * encoded chunks and the new digest in one commit. load reads the stored values back into a
 * ByteStore and also refreshes the in-memory digest, so the next storeIfChanged compares against
 * what is on disk. Each public method first makes a reflective static call and reports the
 * difference between reflective readings to the EventSink.
 */
package app.codec

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.assaabloy.seos.access.internal.util.HexUtils
import java.lang.reflect.InvocationTargetException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64
import org.slf4j.LoggerFactory

/**
 * Implements CredentialStore over one SharedPreferences instance, and sends measured differences
 * to the EventSink passed in.
 */
class PreferenceCredentialStore(
    private val preferences: SharedPreferences,
    private val sequenceTracker: EventSink
) : CredentialStore {

    private val logger = LoggerFactory.getLogger(PreferenceCredentialStore::class.java)!!
    /**
     * Base64 SHA-256 digest of the chunks last loaded or written. The empty string means none is
     * known, so it never equals a 44-character digest, and the first storeIfChanged on a fresh
     * instance always writes.
     */
    private var lastDigest = ""

    override fun load(): ByteStore {
        // Reflective static call made before reading; its result is not used.
        val checkMethod = Class.forName(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsC.key() xor 0x286f93ee).toChar(),
                (CharConstantsD.key() xor 0x10713c43).toChar(),
            )
        ).getMethod(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsB.key() xor 0x1006ed8c).toChar(),
                (CharConstantsC.key() xor 0x286f93be).toChar(),
            )
        )
        // An InvocationTargetException is unwrapped so the caller sees the reflected method's own
        // exception. If it has no cause, the !! throws a NullPointerException instead.
        try {
            checkMethod.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        // A non-null value here means data was stored earlier. That string is later parsed by
        // chunksFromString into the returned chunks.
        preferences.readStoredDigest()?.let { digestHex ->
            // The difference between two reflective readings is reported to the tracker.
            val startMethod = Class.forName(
                StringDecoder.decryptAlt(
                    "",
                    (CharConstantsA.key() xor 0x948253e1.toInt()).toChar(),
                    (CharConstantsD.key() xor 0x10713c45).toChar(),
                )
            ).getMethod(
                StringDecoder.decryptAlt(
                    "",
                    (CharConstantsD.key() xor 0x10713cc0).toChar(),
                    (0x10713c45 xor CharConstantsD.key()).toChar(),
                )
            )
            val startReading = (try {
                startMethod.invoke(null)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }) as Long

            // lastDigest is refreshed from storage before the store returns. A missing key becomes
            // the empty string, which forces the next storeIfChanged to write.
            lastDigest = preferences.getString(
                StringDecoder.decrypt(
                    "",
                    (CharConstantsA.key() xor 0x94825389.toInt()).toChar(),
                    (CharConstantsA.key() xor 0x94825305.toInt()).toChar(),
                    (CharConstantsB.key() xor 0x1006ed21).toChar(),
                ),
                "",
            ).orEmpty()
            val chunks = chunksFromString(digestHex)

            val endMethod = Class.forName(
                StringDecoder.decrypt(
                    "",
                    (CharConstantsC.key() xor 0x286f93b0).toChar(),
                    (CharConstantsA.key() xor 0x94825303.toInt()).toChar(),
                    (CharConstantsC.key() xor 0x286f93b3).toChar(),
                )
            ).getMethod(
                StringDecoder.decrypt(
                    "",
                    (CharConstantsB.key() xor 0x1006ed85).toChar(),
                    (CharConstantsB.key() xor 0x1006ed40).toChar(),
                    (CharConstantsD.key() xor 0x10713c47).toChar(),
                )
            )
            val endReading = (try {
                endMethod.invoke(null)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }) as Long

            // The Long difference is narrowed with toInt, so only its low 32 bits reach the event.
            sequenceTracker.onEvent(SingleIntBundle((endReading - startReading).toInt()))

            // The second field stays null when its key is absent. Otherwise its hex text is turned
            // into bytes by HexUtils.toBytes.
            return ByteStore(
                chunks,
                preferences.getString(
                    StringDecoder.decrypt(
                        "",
                        (CharConstantsB.key() xor 0x1006edd1).toChar(),
                        (CharConstantsB.key() xor 0x1006ed6c).toChar(),
                        (CharConstantsB.key() xor 0x1006ed20).toChar(),
                    ),
                    null,
                )?.let { HexUtils.toBytes(it) }
            )
        }

        // This is reached only when readStoredDigest returned null. lastDigest is left unchanged
        // in that case.
        val emptyStore = ByteStore(null, null)
        val counter = stateCounter
        if ((stateStep + counter) * counter % stateModulus != stateExpected) {
            stateCounter = nextStateValue()
            stateExpected = 22
        }
        return emptyStore
    }

    /**
     * Returns true when the chunks' digest differs from lastDigest and a write was issued, and
     * false when they are equal and nothing is written.
     */
    override fun storeIfChanged(chunks: Array<ByteArray>): Boolean {
        // Reflective static call made before hashing; its result is not used.
        val checkMethod = Class.forName(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsA.key() xor 0x94825301.toInt()).toChar(),
                (CharConstantsA.key() xor 0x94825344.toInt()).toChar(),
            )
        ).getMethod(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsB.key() xor 0x1006ed81).toChar(),
                (CharConstantsB.key() xor 0x1006ed27).toChar(),
            )
        )
        try {
            checkMethod.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        val iterable = chunks.asIterable()
        val digester = SHA256Digest()
        val iterator = iterable.iterator()
        // The guard runs before the end-of-input check, so it is evaluated once per chunk plus
        // once more. An empty array still yields the SHA-256 of zero bytes.
        while (true) {
            val counter = stateCounter
            if ((stateStep + counter) * counter % stateModulus != stateExpected) {
                stateCounter = nextStateValue()
                stateExpected = 52
            }
            if (!iterator.hasNext()) {
                break
            }
            val chunk = iterator.next()
            // Chunks are fed in array order with no length or separator. So [ab],[c] and [a],[bc]
            // produce the same digest and count as unchanged.
            digester.update(chunk, 0, chunk.size)
        }
        val digestBytes = ByteArray(digester.digestSize)
        digester.doFinal(digestBytes, 0)
        // The 32 digest bytes become a 44-character Base64 string, the same form that load reads
        // back into lastDigest.
        val digest = Base64.toBase64String(digestBytes)

        return if (lastDigest != digest) {
            preferences.persistState(chunks, digest, sequenceTracker)
            // lastDigest is set after persistState returns, whatever its commit result was. Later
            // calls with the same chunks then return false.
            lastDigest = digest
            true
        } else {
            false
        }
    }

    /**
     * The lint warning is suppressed because commit writes synchronously instead of using apply.
     */
    @SuppressLint("ApplySharedPref")
    override fun clear() {
        val editor = preferences.edit()
        val counter = stateCounter
        if ((stateStep + counter) * counter % stateModulus != stateExpected) {
            stateCounter = nextStateValue()
            stateExpected = nextStateValue()
        }
        // clear() drops every key in this SharedPreferences file, not only the ones this class
        // writes.
        editor.clear().commit()
        // Resetting lastDigest means the next storeIfChanged writes even if the same chunks were
        // stored before.
        lastDigest = ""
    }

    /**
     * The four counters are public and mutable, and every guarded branch reads and may reassign
     * them. With the starting values 97, 1, 2 and 0, the test computes (1+97)*97 = 9506, and 9506
     * % 2 = 0 equals stateExpected, so no reassignment happens.
     */
    companion object {
        // Shared counters read and updated by the guarded branches of this class.
        @JvmField
        var stateCounter = 97
        @JvmField
        var stateStep = 1
        @JvmField
        var stateModulus = 2
        @JvmField
        var stateExpected = 0

        /**
         * Both strings go through one editor and a single commit, so they are written together.
         * The commit's Boolean is returned, but storeIfChanged does not look at it.
         */
        private fun SharedPreferences.persistState(
        chunks: Array<ByteArray>,
        digest: String,
        sequenceTracker: EventSink,
    ): Boolean {
        // The difference between two reflective readings around the write is reported to the tracker.
        val startMethod = Class.forName(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsC.key() xor 0x286f930d).toChar(),
                (CharConstantsC.key() xor 0x286f93b7).toChar(),
            )
        ).getMethod(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsD.key() xor 0x10713cd6).toChar(),
                (CharConstantsD.key() xor 0x10713c44).toChar(),
            )
        )
        val reading = (try {
            startMethod.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as Long

        // The editor is opened after the first reading, so the measured span covers the encoding
        // and the commit.
        val editor = edit()
        val encodedChunks = chunksToString(chunks)
        editor.putString(
            StringDecoder.decrypt(
                "",
                (CharConstantsD.key() xor 0x10713cf8).toChar(),
                (CharConstantsA.key() xor 0x9482535a.toInt()).toChar(),
                (0x286f93b7 xor CharConstantsC.key()).toChar(),
            ),
            encodedChunks,
        )
        val keyFirst = (CharConstantsB.key() xor 0x1006ed67).toChar()
        val keySecond = (CharConstantsD.key() xor 0x10713c88).toChar()
        val keyThird = (CharConstantsD.key() xor 0x10713c46).toChar()
        val counter = stateCounter
        if ((stateStep + counter) * counter % stateModulus != stateExpected) {
            stateCounter = 8
            stateExpected = nextStateValue()
        }
        editor.putString(
            StringDecoder.decrypt("", keyFirst, keySecond, keyThird),
            digest,
        )
        val result = editor.commit()

        val endMethod = Class.forName(
            StringDecoder.decryptAlt(
                "",
                (CharConstantsA.key() xor 0x948253e3.toInt()).toChar(),
                (CharConstantsD.key() xor 0x10713c43).toChar(),
            )
        ).getMethod(
            StringDecoder.decrypt(
                "",
                (CharConstantsB.key() xor 0x1006ede7).toChar(),
                (CharConstantsC.key() xor 0x286f93d3).toChar(),
                (CharConstantsD.key() xor 0x10713c45).toChar(),
            )
        )
        val after = (try {
            endMethod.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }) as Long

        val elapsed = (after - reading).toInt()
        // The same narrowed difference fills both slots of the pair.
        sequenceTracker.onEvent(IntPairBundle(elapsed, elapsed))
        return result
    }

    /**
     * Returns null when the key is absent, which is what makes load return an empty ByteStore.
     */
    private fun SharedPreferences.readStoredDigest(): String? {
        val keyFirst = (CharConstantsD.key() xor 0x10713c62).toChar()
        val keySeed = CharConstantsB.key()
        val counter = stateCounter
        if ((stateStep + counter) * counter % stateModulus != stateExpected) {
            stateCounter = 9
            stateExpected = 12
        }
        return getString(
            StringDecoder.decrypt(
                "",
                keyFirst,
                (keySeed xor 0x1006edb6).toChar(),
                (CharConstantsD.key() xor 0x10713c47).toChar(),
            ),
            null,
        )
    }

        /**
         * Always yields 9, whatever the counter state is.
         */
        @JvmStatic
        fun nextStateValue(): Int = 9
    }
}
