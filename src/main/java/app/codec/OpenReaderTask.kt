/*
 * Defers an open request until run, then wraps reader and openingType in an openReader trigger
 * action and hands it to BleModeState.performAction for the stored session.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

class OpenReaderTask(@JvmField val session: BleModeState, @JvmField val reader: Reader?, @JvmField val openingType: OpeningType?) : Runnable {
    override fun run() {
        BleModeState.performAction(session, OpeningTriggerAction.openReader(reader, openingType))
    }
}
