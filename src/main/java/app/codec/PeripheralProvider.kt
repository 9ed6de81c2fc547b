package app.codec

import android.content.Context

/**
 * Factory for the [BleConnection] used by the peripheral code; it always
 * builds a [BleAdvertiser] from the given collaborators.
 */
class PeripheralProvider {
    companion object {
        @JvmStatic
        fun createScanner(
            context: Context,
            scanRunner: BleScanRunner,
            scanSettings: BleSettings,
            advertiseSettings: ScanSettings2,
            bleConfig: BleConfig
        ): BleConnection {
            return BleAdvertiser(context, scanRunner, scanSettings, advertiseSettings, bleConfig)
        }
    }
}
