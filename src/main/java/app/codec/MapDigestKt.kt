package app.codec

import org.bouncycastle.crypto.digests.h
import org.bouncycastle.util.encoders.a

@JvmOverloads
fun <K, V> hashEntries(
    map: Map<K, V>,
    toBytes: (Map.Entry<K, V>) -> ByteArray = { entry -> "${entry.key}${entry.value}".toByteArray() }
): String {
    val digest = h()
    map.entries.forEach {
        val byteArray = toBytes(it)
        digest.d(byteArray, 0, byteArray.size)
    }
    val hash = ByteArray(digest.f())
    digest.c(hash, 0)
    return a.d(hash)
}

@JvmOverloads
fun <T> joinItemsWith(
    sequence: CharSequence,
    iterable: Iterable<T>,
    content: (T) -> CharSequence = { it.toString() }
): String {
    return iterable.joinToString(separator = sequence, transform = content)
}
