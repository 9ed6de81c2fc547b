/*
 * Parses a result-code byte followed by tag-length-value fields, keeps the values of tags 1 and 2,
 * and packs them into an AuditRecord. The constructor does all the parsing, so toAuditRecord only
 * combines the stored blocks and encodes them. Input too short to hold any fields keeps just its
 * result code.
 */
package com.oblevex.justinmobile.obscured

import android.util.Base64
import com.oblevex.justinmobile.sdk.model.AuditRecord
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import org.json.JSONObject

class AuditTrail(rawData: ByteArray) {
    private val logger = LoggerFactory.getLogger(AuditTrail::class.java)

    val rawData: ByteArray
    private var resultCode: Byte = 0

    private var dataBlock: ByteArray? = null
    private var keyBlock: ByteArray? = null

    init {
        // In case the raw value is not TLV formatted, the first byte should point to the
        // result code value, while the second should be a 0 length byte.
        if (rawData.isEmpty()) {
            resultCode = 0
            this.rawData = byteArrayOf(0, 0)
        } else if (rawData.size < 4) {
            resultCode = rawData[0]
            this.rawData = byteArrayOf(resultCode, 0)
        } else {
            this.rawData = rawData
            resultCode = this.rawData[0]

            val tlvs = ByteArray(this.rawData.size - 1)
            System.arraycopy(this.rawData, 1, tlvs, 0, this.rawData.size - 1)

            val auditTrailFields = toByteList(tlvs)
            // A later field with the same tag overwrites an earlier one, and fields with other
            // tags are ignored.
            for (field in auditTrailFields) {
                if (field.tag == 1L) {
                    dataBlock = field.value
                } else if (field.tag == 2L) {
                    keyBlock = field.value
                }
            }
        }
    }

    private fun combineBlocks(): ByteArray? {
        return if (keyBlock != null && dataBlock != null) {
            combineBytes(keyBlock!!, dataBlock!!)
        } else {
            null
        }
    }

    fun toAuditRecord(): AuditRecord {
        var dataValue: String? = null

        try {
            // This is null unless both tags were present. In that case dataValue stays null, but
            // the result code is still returned.
            val combinedData = combineBlocks()
            if (combinedData != null) {
                val jsonAudit = JSONObject()
                jsonAudit.put("data", Base64.encodeToString(combinedData, Base64.NO_WRAP))
                jsonAudit.put("version", "v1")

                dataValue = Base64.encodeToString(jsonAudit.toString().toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            }
        } catch (userCodeException: Exception) {
            logger.trace("Error parsing audit trail information")
        }

        return AuditRecord(resultCode, dataValue)
    }

    companion object
}
