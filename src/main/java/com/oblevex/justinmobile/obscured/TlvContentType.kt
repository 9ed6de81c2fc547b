package com.oblevex.justinmobile.obscured

/**
 * BER content type, the constructed flag of a tag's first octet.
 */
enum class TlvContentType(val value: Int) {
    /**
     * value is the flag itself, 0 or 1, not its bit mask in the octet.
     */
    Primitive(0),
    Constructed(1),
}
