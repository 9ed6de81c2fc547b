package app.codec

// Stand-ins for the decoders of the strings that the code hides: each returns its input unchanged.
// No table, no plain text and no decoding; the keys are ignored.

/** Stand-in for a hidden-string decoder: it decodes nothing and returns its input unchanged. */
object StringDecryptor {
    /**
     * Every overload returns text unchanged and never reads its key characters. Changing the keys
     * a caller computes changes no result.
     */
    @JvmStatic fun decrypt(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decrypt(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decryptAlt(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decryptAlt(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decode(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decodeWithSeed(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decryptPair(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decryptWithThreeKeys(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decryptWithTwoKeys(text: String, key1: Char, key2: Char) = text
}

/** The same stand-in as [StringDecryptor.decrypt], called without its class. */
fun decrypt(text: String, key1: Char, key2: Char, key3: Char) = text

/** The same stand-in as [StringDecryptor.decryptAlt], called without its class. */
fun decryptAlt(text: String, key1: Char, key2: Char) = text

/** Stand-in for a hidden-string decoder: it decodes nothing and returns its input unchanged. */
object StringDecoder {
    /**
     * Same rule: the text comes back as given and the keys go unread.
     */
    @JvmStatic fun decode(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decode(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decodeExtended(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decodeShort(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decodeThreeKey(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decodeTwoKey(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decodeWithThreeKeys(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decodeWithTwoKeys(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decrypt(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decryptAlt(text: String, key1: Char, key2: Char) = text
}

/** Stand-in for a hidden-string decoder: it decodes nothing and returns its input unchanged. */
object StringCipher {
    /**
     * Returns text as given; the keys are not read.
     */
    @JvmStatic fun decode(text: String, key1: Char, key2: Char) = text
    @JvmStatic fun decrypt(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun decryptPair(text: String, key1: Char, key2: Char) = text
}

/** Stand-in for a hidden-string decoder: it decodes nothing and returns its input unchanged. */
object Decrypter {
    /**
     * Returns text as given; the keys are not read.
     */
    @JvmStatic fun getString(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun getStringTwoKeys(text: String, key1: Char, key2: Char) = text
}

/** Stand-in for a hidden-string decoder: it decodes nothing and returns its input unchanged. */
object u3c1u3c1u3c1u3c1u3b6u3c1u3c1 {
    /**
     * The names stand as they are. Both methods return text unchanged and ignore their keys.
     */
    @JvmStatic fun ЗЗ0417З041704170417(text: String, key1: Char, key2: Char, key3: Char) = text
    @JvmStatic fun ЗЗЗЗ041704170417(text: String, key1: Char, key2: Char) = text
}
