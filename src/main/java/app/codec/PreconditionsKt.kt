/*
 * Provides inline helpers that check a condition or a nullable value and call a caller-supplied
 * `fail` block, typed `Nothing`, so control never continues past a failed check. Other helpers run
 * a block on equality, drain a generator, hash items and test nulls, emptiness or membership. The
 * helpers share no state.
 */
package app.codec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64

inline fun requireTrue(value: Boolean, fail: () -> Nothing): Boolean {
    if (!value) fail()
    return value
}

// A Boolean value must be true; any other value must be an instance of T.
inline fun <reified T> requireTrueBoolean(value: T, fail: () -> Nothing): T {
    if (value is Boolean) {
        if (!value) fail()
        return value as T
    }
    if (value !is T) fail()
    return value
}

inline fun requireTrueSupplier(
    value: () -> Boolean,
    fail: () -> Nothing,
): Boolean {
    val resolved = value()
    if (!resolved) fail()
    return resolved
}

inline fun <T : Any> requireMatchingOrThrow(
    value: T?,
    predicate: (T) -> Boolean = { true },
    fail: () -> Nothing,
): T {
    // Null fails before the predicate is called, so the predicate always receives a non-null
    // value; the default predicate accepts any non-null value.
    if (value == null || !predicate(value)) fail()
    return value
}

inline fun <T : Any> T?.requireMatchingOrFail(
    predicate: (T) -> Boolean = { true },
    fail: () -> Nothing,
): T {
    if (this == null || !predicate(this)) fail()
    return this
}

inline fun <T : Any, U : Any> pairOrThrow(
    first: T?,
    second: U?,
    predicate: (T, U) -> Boolean = { _, _ -> true },
    fail: () -> Nothing,
): Pair<T, U> {
    // Short-circuiting means the predicate is only called once both values are non-null.
    if (first == null || second == null || !predicate(first, second)) fail()

    return first to second
}

inline fun <T> T.singletonIterable(): Iterable<T> {
    return listOf(this)
}

inline fun <T, U : T> applyIfEqual(
    left: T,
    right: U,
    block: (T) -> Unit,
) {
    if (left == right) block(left)
}

inline fun <T, U : T> applyIfNotEqual(
    left: T,
    right: U,
    block: (T) -> Unit,
) {
    if (left != right) block(left)
}

fun <T : Any> forEachGenerated(
    initialProvider: () -> T?,
    block: (T) -> Unit,
) {
    // The provider is called again for each element until it returns null, and the block runs once
    // per non-null result; a provider that never returns null never stops.
    generateSequence(initialProvider).forEach(block)
}

inline fun <R> useResource(block: (ResourceScope) -> R): R {
    return ResourceScope().use(block)
}

inline fun <T> hexDigestOf(
    items: Iterable<T>,
    toBytes: (T) -> ByteArray,
): String {
    val digest = SHA256Digest()
    // Items are hashed as one concatenated stream, so ["ab","c"] and ["a","bc"] give the same
    // result; empty input hashes zero bytes.
    for (item in items) {
        val bytes = toBytes(item)
        digest.update(bytes, 0, bytes.size)
    }

    val output = ByteArray(digest.digestSize)
    digest.doFinal(output, 0)

    // The 32-byte SHA-256 output is Base64-encoded into 44 characters.
    return Base64.toBase64String(output)
}

inline fun <reified T : Any> classSimpleName(): String = T::class.java.simpleName

fun Any.simpleClassName(): String = javaClass.simpleName

fun isNull(value: Any?): Boolean = value == null

fun isNotNull(value: Any?): Boolean = value != null

/**
 * Whitespace-only text such as " " has length 1 and is not treated as empty.
 */
fun isEmptyText(value: CharSequence?): Boolean = value == null || value.isEmpty()

/**
 * Matching uses equals; an empty vararg always gives false.
 */
fun <T> containsElement(value: T, vararg set: T): Boolean = set.contains(value)
