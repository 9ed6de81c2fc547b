package com.oblevex.justinmobile.obscured

/**
 * The tags of a key, by identifier.
 */
interface TagCollection {
    /**
     * Null when the key has no tag with this identifier; identifiers compare by content.
     */
    fun getTag(identifier: ComparableBytes): BleCharacteristic?

    fun putTag(characteristic: BleCharacteristic)
}
