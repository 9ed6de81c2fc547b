/*
 * Chooses whether a reader opens over the network or over BLE. It checks, in order, the trigger's
 * connection mode, the reader's network support, network availability and an optional network
 * condition. The network path runs doOpenNetworkAction, a refused network-only request runs
 * doNotOpenNetworkAction, and every other case falls through to BLE.
 */
package app.codec

import android.content.Context

import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.internal.DoNotOpenNetworkAction
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction

object OpeningDecider {
    // Returns true when the opening should go on over BLE; false once the network action ran or the opening was refused.
    @JvmStatic
    fun decide(context: Context?, openingTrigger: OpeningTrigger, openingType: OpeningType, reader: Reader, doOpenNetworkAction: DoOpenNetworkAction, doNotOpenNetworkAction: DoNotOpenNetworkAction?): Boolean {
        if (openingTrigger.connectionMode == ConnectionMode.BLE_ONLY) {
            return true
        }
        // A null context skips the check and counts the network as available.
        val isNetworkAvailable: Boolean =
            context == null || NetworkTriggerHelper.isNetworkAvailable(context)
        if (reader.isNetworkSupported && isNetworkAvailable) {
            if (openingTrigger.networkCondition == null || openingTrigger.networkCondition.shoudlUseNetwork(
                    reader
                )
            ) {
                // BLE fallback is offered only when the trigger allows it and the mode is not
                // NETWORK_ONLY.
                doOpenNetworkAction.run(
                    reader, openingType,
                    openingTrigger.failedNetworkShouldFallbackToBle() && openingTrigger.connectionMode != ConnectionMode.NETWORK_ONLY
                )
                return false
            } else if (openingTrigger.connectionMode == ConnectionMode.NETWORK_ONLY) {
                doNotOpenNetworkAction?.run()
                return false
            }
        } else if (openingTrigger.connectionMode == ConnectionMode.NETWORK_ONLY) {
            // For example, NETWORK_ONLY with a reader that lacks network support, or with no
            // network, refuses the opening instead of trying BLE.
            doNotOpenNetworkAction?.run()
            return false
        }
        return true
    }
}
