/*
 * Moves application properties into device info when their checksum still matches the one saved
 * earlier. migrate() opens private shared preferences and gets device info from the provider. If a
 * checksum is stored, it rebuilds the properties from the provider's endpoint info, device info
 * and configuration, plus the supplied ApplicationProperty list. Both branches of runMigration
 * remove a preference key and commit before returning SUCCESS or NOT_REQUIRED.
 */
package app.codec

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.internal.util.ApiException

class EndpointMigration(
    private val context: Context,
    private val provider: EndpointProvider,
    private val properties: List<ApplicationProperty>
) : CredentialSource {

    @Throws(ApiException::class)
    override fun migrate(): CredentialSource.Result {
        val sharedPreferences = sharedPreferences(context)
        val deviceInfo = provider.deviceInfo()
        // A stored checksum of -1 means none was saved, so nothing is rebuilt and the preferences
        // stay unchanged.
        return if (hasStoredChecksum(deviceInfo)) {
            runMigration(sharedPreferences, provider.deviceInfo())
        } else {
            CredentialSource.Result.NOT_REQUIRED
        }
    }

    // Stores the serialized properties when the saved checksum matches the current one,
    // then removes the matching preference key.
    @SuppressLint("ApplySharedPref")
    private fun runMigration(prefs: SharedPreferences, deviceInfo: DeviceInfo): CredentialSource.Result {
        val endpointInfo = provider.endpointInfo()
        val systemInfo = provider.deviceInfo()
        val config = provider.configuration()
        val existingProperties = PropertyBuilder.buildProperties(endpointInfo, systemInfo, config, properties.toTypedArray())
        val checksum = PropertyUpdater.computeChecksum(existingProperties)
        // On any difference the properties are not stored, and only the key is cleared.
        return if (deviceInfo.storedChecksum() == checksum) {
            val props = PropertySerializer.serialize(existingProperties)
            provider.deviceInfo().store(props)
            val editor = prefs.edit()
            editor.remove(
                StringDecoder.decodeShort(
                    "",
                    (MaskSource.mask() xor 0x1006edad).toChar(),
                    (SeedSource.seed() xor 0x9482534c.toInt()).toChar()
                )
            )
            // commit() writes synchronously, so the removal is on disk before the result is
            // returned; the lint suppression above covers this.
            editor.commit()
            CredentialSource.Result.SUCCESS
        } else {
            val editor = prefs.edit()
            editor.remove(
                StringDecoder.decodeShort(
                    "",
                    (SeedSource.seed() xor 0x948253fd.toInt()).toChar(),
                    (ShiftSource.shift() xor 0x286f93b0).toChar()
                )
            )
            editor.commit()
            CredentialSource.Result.NOT_REQUIRED
        }
    }

    private fun hasStoredChecksum(deviceInfo: DeviceInfo) = deviceInfo.storedChecksum() != -1L

    /**
     * The preference file name is built at runtime by StringDecoder, and MODE_PRIVATE limits the
     * file to this app.
     */
    private fun sharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            StringDecoder.decodeShort(
                "",
                (OffsetSource.offset() xor 0x10713cb0).toChar(),
                (OffsetSource.offset() xor 0x10713c41).toChar()
            ),
            Context.MODE_PRIVATE
        )
    }
}
