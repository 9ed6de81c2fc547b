package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import java.security.MessageDigest
import java.util.UUID

/**
 * What the peripheral side advertises: a lock service code's UUID (the code in the first 32 bits
 * of the base, as the scan configuration widens it), and the manufacturer data — the first 8
 * bytes of SHA-256 over the payload key and salt, followed in the legacy form by the settings'
 * fields.
 */
object Expiry {
    fun buildUuid(base: String, id: Int): UUID {
        val uuid = UUID.fromString(base)
        // Keeps the base's bits 0–31 of the high half and puts id in bits 32–63. id -1 fills them
        // with 0xFFFFFFFF; the mask stops sign extension.
        return UUID(uuid.mostSignificantBits and 0xFFFFFFFFL or (id.toLong() and 0xFFFFFFFFL shl 32), uuid.leastSignificantBits)
    }

    fun buildUuidFromText(text: String, id: Int): UUID = buildUuid(text, id)

    fun buildPayload(key: String, salt: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest((key + salt).toByteArray(Charsets.UTF_8)).copyOf(8)

    fun buildExtendedPayload(
        key: String, salt: String, a: Int, b: Int, c: Int, d: Int, e: Int, extended: Boolean, f: Int, g: Int, h: Int,
    ): ByteArray = buildPayload(key, salt) + intArrayOf(a, b, c, d, e, if (extended) 1 else 0, f, g, h).map { it.toByte() }

}

/** What an opening decision names as its trigger. */
typealias TriggerTarget = OpeningTrigger
