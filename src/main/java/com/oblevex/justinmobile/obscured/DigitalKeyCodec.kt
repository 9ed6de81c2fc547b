/*
 * Converts a map of BLE characteristics, keyed by identifier bytes, to and from a hex string of
 * audit-encoded TLV fields. On encoding, secure characteristics become plain TLVs tagged with
 * their identifier. Every other characteristic is wrapped in a code3 TLV whose value is an
 * attribute bitmask byte followed by the audit-encoded inner TLV. decodeKeys reverses this: it
 * seeds empty code10 and code11 entries, reads code0 to code2 as secure, unpacks code3 wrappers
 * with their attributes, and requires code0, code1 and code2. addOfficeModeTag adds a reserved
 * code16 entry.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.experimental.or

/**
 * Handles conversion between [DigitalKey] characteristics and TLV-encoded
 * byte representations, including audit encoding and validation.
 */
internal object DigitalKeyCodec {

    private val logger = LoggerFactory.getLogger(DigitalKeyCodec::class.java)

    /**
     * Tags that encodeKeys never writes and that decodeKeys skips on input; decodeKeys supplies
     * its own code10 and code11 entries, and code16 comes only from addOfficeModeTag.
     */
    private val reservedTags =
        listOf(CharacteristicCodes.code10, CharacteristicCodes.code11, CharacteristicCodes.code16)

    /**
     * Encodes a collection of [BleCharacteristic]s to regular (non chunked) audit encoded
     * TLV structures.
     */
    @JvmStatic
    fun encodeKeys(key: Map<ComparableBytes, BleCharacteristic>): String {
        // One encoder instance serves both the inner per-characteristic encoding and the final
        // outer encoding.
        val auditEncoder = AuditEncoder()
        // Sorting by ComparableBytes order gives a fixed output order for the same map.
        val keys = key.keys.sorted()
        val keyStructureTlvList = mutableListOf<TlvField>()
        for (characteristicName in keys) {
            val characteristic = key[characteristicName]!!

            // Skip reserved characteristics only for internal use
            if (isReservedTag(characteristic.identifier.data)) continue

            // Secure characteristics are written directly, tagged with their identifier bytes
            // converted to a long, and they carry no attribute byte.
            if (characteristic.isSecure) {
                val keyTlv = TlvField(
                    characteristic.identifier.data.bytesToLong(),
                    characteristic.rawData
                )
                keyStructureTlvList.add(keyTlv)
            } else {
                val keyTlvList = listOf(
                    TlvField(
                        characteristic.identifier.data.bytesToLong(),
                        characteristic.rawData
                    )
                )
                // The inner TLV is encoded on its own, so the result becomes an opaque value
                // inside the code3 wrapper.
                val encodedKeyTlvList = auditEncoder.encode(keyTlvList)

                // Attribute values are ORed into one byte; attributes with values 0x01 and 0x04
                // would give 0x05. For non-secure characteristics, attributes must not be null.
                var attributeBitmask = 0x00.toByte()
                // Join attributes
                for (attribute in characteristic.attributes!!) {
                    attributeBitmask = (attributeBitmask or attribute.value).toByte()
                }
                // Layout is [mask][inner encoded TLV], which matches decodeKeys reading the mask
                // at index 0 and decoding from offset 1.
                val generalPurposeTlvValue = prependByte(attributeBitmask, encodedKeyTlvList)
                val generalPurposeTlv =
                    TlvField(CharacteristicCodes.code3.bytesToLong(), generalPurposeTlvValue)
                keyStructureTlvList.add(generalPurposeTlv)
            }
        }
        val encodedBytes = auditEncoder.encode(keyStructureTlvList)
        // The outer encoding of all TLVs is returned as a hex string.
        return bytesToHex(encodedBytes)
    }

    /**
     * Decodes a collection of [BleCharacteristic]s from (regular non chunked) TLV structures.
     * This method will return a map of [BleCharacteristic]s ready to be sent to the device.
     */
    @JvmStatic
    fun decodeKeys(rawKey: ByteArray?): Map<ComparableBytes, BleCharacteristic> {
        // A ConcurrentHashMap is returned, so callers get a map that rejects null keys and values.
        val keys: MutableMap<ComparableBytes, BleCharacteristic> = ConcurrentHashMap()
        val auditEncoder = AuditEncoder()
        val decodedList: List<TlvField>

        // Any decode failure, including a null rawKey failing the !! check, is turned into
        // JustinException(402).
        try {
            decodedList = auditEncoder.decode(rawKey!!)
        } catch (e: Exception) {
            throw JustinException(402)
        }

        val reservedAttributes: MutableList<BleCharacteristic.CharacteristicProperty> = ArrayList()
        reservedAttributes.add(BleCharacteristic.CharacteristicProperty.WRITABLE)
        reservedAttributes.add(BleCharacteristic.CharacteristicProperty.WRITE_WITHOUT_SECURITY)
        // code11 and code10 are always in the result with empty values, writable and
        // write-without-security; reserved tags in the input are skipped, so decoded data cannot
        // replace them.
        keys[ComparableBytes(CharacteristicCodes.code11)] = BleCharacteristic(
            ComparableBytes(CharacteristicCodes.code11),
            byteArrayOf(),
            reservedAttributes,
            false
        )

        val reservedAttributes2: MutableList<BleCharacteristic.CharacteristicProperty> =
            ArrayList()
        reservedAttributes2.add(BleCharacteristic.CharacteristicProperty.WRITABLE)
        reservedAttributes2.add(BleCharacteristic.CharacteristicProperty.WRITE_WITHOUT_SECURITY)
        keys[ComparableBytes(CharacteristicCodes.code10)] = BleCharacteristic(
            ComparableBytes(CharacteristicCodes.code10),
            byteArrayOf(),
            reservedAttributes2,
            false
        )

        for (field in decodedList) {
            val customAttributes: MutableList<BleCharacteristic.CharacteristicProperty> =
                ArrayList()
            // The tag long is turned back into identifier bytes, mirroring bytesToLong in
            // encodeKeys.
            val tagAsLong = ByteUtils.longToBytes(field.tag)
            val identifierArray = toByteArray(tagAsLong)

            // Skip reserved characteristics only for internal use
            if (isReservedTag(identifierArray)) continue

            // code0, code1 and code2 are stored as secure with no attributes; if the input repeats
            // one of them, the later field overwrites the earlier.
            if (identifierArray.contentEquals(CharacteristicCodes.code0)) {
                keys[ComparableBytes(CharacteristicCodes.code0)] = BleCharacteristic(
                    ComparableBytes(CharacteristicCodes.code0),
                    field.value,
                    customAttributes,
                    true
                )
            } else if (identifierArray.contentEquals(CharacteristicCodes.code1)) {
                keys[ComparableBytes(CharacteristicCodes.code1)] = BleCharacteristic(
                    ComparableBytes(
                        CharacteristicCodes.code1
                    ), field.value, customAttributes, true
                )
            } else if (identifierArray.contentEquals(CharacteristicCodes.code2)) {
                keys[ComparableBytes(CharacteristicCodes.code2)] = BleCharacteristic(
                    ComparableBytes(
                        CharacteristicCodes.code2
                    ), field.value, customAttributes, true
                )
            } else if (identifierArray.contentEquals(CharacteristicCodes.code3)) {
                // Failures in this block are only logged and the wrapper is skipped. That covers
                // an empty value failing at index 0, and a JustinException thrown from the inner
                // decode, which the outer catch also absorbs.
                try {
                    val mask = field.value[0]
                    val writeWithoutSec =
                        BleCharacteristic.CharacteristicProperty.WRITE_WITHOUT_SECURITY
                    // Each property is granted only when all of its bits are set in the mask; mask
                    // 0x05 includes a property valued 0x04 but not one valued 0x02.
                    if ((writeWithoutSec.value.toInt() and mask.toInt()).toByte() == writeWithoutSec.value) customAttributes.add(
                        writeWithoutSec
                    )
                    val readWithoutSecurity =
                        BleCharacteristic.CharacteristicProperty.READ_WITHOUT_SECURITY
                    if ((readWithoutSecurity.value.toInt() and mask.toInt()).toByte() == readWithoutSecurity.value) customAttributes.add(
                        readWithoutSecurity
                    )
                    val writable = BleCharacteristic.CharacteristicProperty.WRITABLE
                    if ((writable.value.toInt() and mask.toInt()).toByte() == writable.value) customAttributes.add(
                        writable
                    )
                    val readable = BleCharacteristic.CharacteristicProperty.READABLE
                    if ((readable.value.toInt() and mask.toInt()).toByte() == readable.value) customAttributes.add(
                        readable
                    )
                    val removeIfAbsent = BleCharacteristic.CharacteristicProperty.REMOVE_IF_ABSENT
                    if ((removeIfAbsent.value.toInt() and mask.toInt()).toByte() == removeIfAbsent.value) customAttributes.add(
                        removeIfAbsent
                    )
                    val overwriteIfPresent =
                        BleCharacteristic.CharacteristicProperty.OVERWRITE_IF_PRESENT
                    if ((mask.toInt() and overwriteIfPresent.value.toInt()).toByte() == overwriteIfPresent.value) customAttributes.add(
                        overwriteIfPresent
                    )
                    val valueTlvList: List<TlvField> = try {
                        // Offset 1 skips the attribute mask byte that encodeKeys puts before the
                        // inner TLV.
                        auditEncoder.decode(field.value, 1)
                    } catch (e: Exception) {
                        throw JustinException(402)
                    }
                    // Validate only one single key inside general purpose tlv structure
                    if (valueTlvList.size == 1) {
                        val keyTlv = valueTlvList[0]
                        val characteristicLongId = ByteUtils.longToBytes(keyTlv.tag)
                        val characteristicBytesId = toByteArray(characteristicLongId)
                        val characteristicId = ComparableBytes(characteristicBytesId)

                        // Reserved tag can be only internal
                        if (isReservedTag(characteristicBytesId)) continue
                        // The first wrapper for an identifier wins and later duplicates are
                        // ignored. Wrapped ids equal to code0, code1 or code2 can never replace
                        // those secure entries.
                        val generalPurposeAlreadyDecoded = keys.keys.any { it == characteristicId }
                        if (!characteristicId.data.contentEquals(CharacteristicCodes.code0) &&
                            !characteristicId.data.contentEquals(
                                CharacteristicCodes.code1
                            ) &&
                            !characteristicId.data.contentEquals(
                                CharacteristicCodes.code2
                            ) &&
                            !generalPurposeAlreadyDecoded
                        ) {
                            keys[characteristicId] = BleCharacteristic(
                                characteristicId,
                                keyTlv.value,
                                customAttributes,
                                false
                            )
                        }
                    }
                } catch (exception: Exception) {
                    logger.warnWithCause("Error adding general purpose tags", exception)
                }
            }
        }
        // The result must contain code0, code1 and code2; if any one is missing, the same
        // JustinException(402) is thrown.
        if (!keys.containsKey(ComparableBytes(CharacteristicCodes.code0))) {
            throw JustinException(402)
        } else if (!keys.containsKey(ComparableBytes(CharacteristicCodes.code1))) {
            throw JustinException(402)
        } else if (!keys.containsKey(ComparableBytes(CharacteristicCodes.code2))) {
            throw JustinException(402)
        }
        return keys
    }

    /**
     * Tags are compared by content, so any array with the same bytes as a reserved code matches.
     */
    private fun isReservedTag(tag: ByteArray) = reservedTags.any { it.contentEquals(tag) }

    /**
     * Adds a readable, non-secure code16 characteristic holding the mode's single byte, only for
     * OFFICE_MODE. code16 is reserved, so encodeKeys leaves it out of encoded output.
     */
    fun addOfficeModeTag(digitalKey: DigitalKey, unlockingMode: UnlockingMode) {
        if (unlockingMode != UnlockingMode.OFFICE_MODE) return
        val reservedAttributes: MutableList<BleCharacteristic.CharacteristicProperty> = ArrayList()
        reservedAttributes.add(BleCharacteristic.CharacteristicProperty.READABLE)
        digitalKey.addCharacteristic(
            BleCharacteristic(
                ComparableBytes(CharacteristicCodes.code16),
                byteArrayOf(unlockingMode.value),
                reservedAttributes,
                false
            )
        )
    }
}
