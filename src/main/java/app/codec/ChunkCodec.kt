/*
 * Turns an array of byte chunks into one delimited string and back. Each chunk is Base64-encoded,
 * and the encodings are joined with a separator computed at call time. The reverse path splits on
 * its own computed delimiter and Base64-decodes each part. The ByteArray variants add a UTF-8
 * conversion at the outer end.
 */
package app.codec

import org.bouncycastle.util.encoders.Base64

/**
 * The separator is rebuilt on every call by StringDecoder.decodeWithTwoKeys, from characters
 * derived by XORing SecondaryKeySeed.seed() with constants.
 */
private fun joinChunks(chunks: List<String>): String = chunks.joinToString(
    separator = StringDecoder.decodeWithTwoKeys(
        "",
        (SecondaryKeySeed.seed() xor 0x286f9335).toChar(),
        (SecondaryKeySeed.seed() xor 0x286f93be).toChar()
    )
)

// Trailing empty parts are dropped, like Java's String.split
private fun splitChunks(chunked: String): List<String> = chunked.split(
    StringDecoder.decodeWithThreeKeys(
        "",
        (PrimaryKeySeed.seed() xor 0x10713ce5).toChar(),
        (PrimaryKeySeed.seed() xor 0x10713c79).toChar(),
        (SecondaryKeySeed.seed() xor 0x286f93b4).toChar()
    )
).dropLastWhile { it.isEmpty() }

/**
 * Empty input becomes one empty part after the split, which is dropped, so the result is an empty
 * array.
 */
fun stringToChunks(bytes: ByteArray): Array<ByteArray> = chunksFromString(bytes.toString(Charsets.UTF_8))

fun chunksFromString(byString: String): Array<ByteArray> = listToChunks(splitChunks(byString))

fun chunksToString(chunks: Array<ByteArray>): String = joinChunks(chunksToList(chunks))

fun bytesFromChunks(chunks: Array<ByteArray>): ByteArray = chunksToString(chunks).toByteArray(Charsets.UTF_8)
/**
 * Base64 text never contains the raw bytes, so chunk contents cannot collide with the separator
 * unless it uses Base64 characters.
 */
private fun chunksToList(chunks: Array<ByteArray>): List<String> = chunks.map { Base64.toBase64String(it) }.toList()

private fun listToChunks(list: List<String>): Array<ByteArray> = list.map { Base64.decode(it) }.toTypedArray()
