/*
 * Supplies fixed BLE reader settings, where only the allowed codes come from the constructor. The
 * three string getters decrypt their value again on each call. createScanRequest copies the RSSI
 * values and opening types into a ReaderSettings. It sets the connect, retry and legacy flags to
 * false and the token and alias to null itself, rather than reading the getters. It then wraps
 * these settings with a new random UUID.
 */
package app.codec

import android.bluetooth.le.ScanSettings
import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

/**
 * BLE-specific configuration implementation.
 * Implements [ConfigSource] and [BleSettings].
 */
class BleReaderConfig(
    private val allowedCodes: List<Int>
) : ConfigSource, BleSettings {

    override fun getServiceName(): String {
        return StringDecryptor.decrypt("", (SplitMix64Source.nextValue() xor 0x286f93fc).toChar(), (Xoroshiro128Source.getSeed() xor 0x9482538f.toInt()).toChar(), (Xoroshiro128Source.getSeed() xor 0x94825349.toInt()).toChar())
    }

    override fun isEncrypted(): Boolean = true

    override fun getLabel(): String {
        return StringDecryptor.decryptAlt("", (SplitMix64Source.nextValue() xor 0x286f9353).toChar(), (Xoroshiro128Source.getSeed() xor 0x94825344.toInt()).toChar())
    }

    override fun getFlags(): Int = 0

    /**
     * Returns the constructor's list instance itself, not a copy.
     */
    override fun getCodes(): List<Int> = allowedCodes
    override fun getOpeningTypes(): Set<OpeningType> = setOf(OpeningType.PROXIMITY)
    
    // Default RSSI Thresholds
    override fun getMinRssi(): Int = -39
    /**
     * The minimum (-39) is higher than the maximum (-65), the default equals the maximum, and the
     * threshold (-75) lies below both.
     */
    override fun getMaxRssi(): Int = -65
    override fun getDefaultRssi(): Int = -65
    override fun getRssiThreshold(): Int = -75

    // BLE Specific Fields
    override fun autoConnect(): Boolean = false
    /**
     * The timeout and retry values are fixed, and only getReadTimeout returns a Long.
     */
    override fun getMaxRetries(): Int = 2
    override fun getConnectionTimeout(): Int = 2000
    override fun getApduTimeout(): Int = 500
    override fun getApduFragmentTimeout(): Int = 100
    override fun getReadTimeout(): Long = 1000L
    override fun getDisconnectionTimeout(): Int = 5000
    override fun transportFlags(): Int = 0
    override fun physicalFlags(): Int = 0
    override fun getConnectionPriority(): Int = 0 // CONNECTION_PRIORITY_BALANCED
    override fun shouldNegotiateMtu(): Boolean = true
    /**
     * A new empty array is created on each call.
     */
    override fun getEotPayload(): ByteArray = ByteArray(0)

    /**
     * createScanRequest passes a literal priority of 1 rather than this value.
     */
    override fun getPriority(): Int = ScanSettings.SCAN_MODE_LOW_LATENCY
    
    // Additional common configuration properties
    override fun isAutoRetry(): Boolean = true
    override fun getSessionToken(): String? = null
    override fun isLegacyMode(): Boolean = false
    override fun getOptions(): Int = 0
    override fun getFilterName(): String? = null
    override fun getAlias(): String? = null
    override fun isDebug(): Boolean = false

    override fun isPassive(): Boolean = false
    override fun getScanWindow(): Int = 302
    override fun getDisplayName(): String = StringDecryptor.decryptAlt("", (Xoroshiro128Source.getSeed() xor 0x948253d0.toInt()).toChar(), (SplitMix64Source.nextValue() xor 0x286f93be).toChar())

    fun createScanRequest(): ScanRequest {
        val settings = app.codec.ReaderSettings(
            priority = 1.toByte(),
            minRssi = getMinRssi(),
            maxRssi = getMaxRssi(),
            defaultRssi = getDefaultRssi(),
            rssiThreshold = getRssiThreshold(),
            shouldAutoConnect = false,
            isAutoRetry = false,
            isLegacyMode = false,
            sessionToken = null,
            alias = null,
            openingTypes = getOpeningTypes()
        )
        // Each request gets a fresh random UUID, so repeated calls give different identifiers. The
        // string argument is empty and the last argument is 0.
        return ScanRequest(java.util.UUID.randomUUID(), settings, "", 0)
    }
}
