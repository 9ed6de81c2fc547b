package com.oblevex.justinmobile.obscured

/**
 * Sample implementation of x.690 to parse TLV fields.
 *
 * @property tlvClass A class to which this field belongs.
 * @property contentType Whether the field is a constructed field (i.e. composed of multiple fields)
 *  or primitive field (i.e. raw byte value).
 * @property tag The tag of this field.
 * @property value The raw value of the field.
 */
class TlvField(
    val tlvClass: TagClass,
    val contentType: TlvContentType,
    val tag: Long,
    val value: ByteArray
) {
    /**
     * Creates a private, primitive field.
     */
    constructor(tag: Long, value: ByteArray) : this(TagClass.Private, TlvContentType.Primitive, tag, value)

    /**
     * Computed from the value each time it is read, so it always matches the current array size.
     */
    val length: Int
        /**
         * The length of the [value].
         */
        get() = value.size
}
