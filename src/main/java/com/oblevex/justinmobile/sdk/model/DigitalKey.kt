package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.BleCharacteristic
import com.oblevex.justinmobile.obscured.ComparableBytes
import com.oblevex.justinmobile.obscured.DigitalKeyCodec
import com.oblevex.justinmobile.obscured.TagCollection

/**
 * A digital key as the host hands it in: its id and its TLV-encoded tags, decoded by [DigitalKeyCodec].
 * A key whose data does not decode holds no tags and is not valid.
 */
class DigitalKey(val keyId: String, keyData: ByteArray?) : TagCollection {
    /**
     * Whatever decoding throws leaves an empty map, so construction never fails and the key is
     * invalid.
     */
    private val tags: MutableMap<ComparableBytes, BleCharacteristic> =
        runCatching { DigitalKeyCodec.decodeKeys(keyData).toMutableMap() }.getOrElse { mutableMapOf() }

    /**
     * One tag, decoded or added, makes the key valid; contents are not checked.
     */
    fun isValid(): Boolean = tags.isNotEmpty()

    fun addCharacteristic(characteristic: BleCharacteristic) {
        // A tag with the same identifier replaces the earlier one, since identifiers compare by
        // content.
        tags[characteristic.identifier] = characteristic
    }

    override fun getTag(identifier: ComparableBytes): BleCharacteristic? = tags[identifier]

    override fun putTag(characteristic: BleCharacteristic) = addCharacteristic(characteristic)
}
