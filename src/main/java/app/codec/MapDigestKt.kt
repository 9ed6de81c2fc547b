/*
 * Computes a Base64 SHA-256 hash over a map's entries, and joins items into a single string with a
 * separator between them.
 */
@file:JvmName("MapDigestKt")

package app.codec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64

@JvmOverloads
fun <K, V> hashEntries(
    map: Map<K, V>,
    toBytes: (Map.Entry<K, V>) -> ByteArray = { entry -> "${entry.key}${entry.value}".toByteArray() }
): String {
    val digest = SHA256Digest()
    // Entries are fed one after another, so the hash depends on the map's iteration order.
    map.entries.forEach {
        val byteArray = toBytes(it)
        digest.update(byteArray, 0, byteArray.size)
    }
    // SHA-256 yields 32 bytes, which Base64 encodes as 44 characters.
    val hash = ByteArray(digest.digestSize)
    digest.doFinal(hash, 0)
    return Base64.toBase64String(hash)
}

@JvmOverloads
fun <T> joinItemsWith(
    sequence: CharSequence,
    iterable: Iterable<T>,
    content: (T) -> CharSequence = { it.toString() }
): String {
    return iterable.joinToString(separator = sequence, transform = content)
}
