/*
 * Starts BLE reader scanning against a shared BleModeState and one ScanConfiguration. It starts a
 * scan, creates the root opening trigger, builds a filter adapter and starts a scan-filter
 * session. It then posts a ScanStartTask carrying all of these with their callbacks, and only
 * after that adds a listener.
 */
package app.codec

import android.content.Context
import android.content.IntentFilter
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ReaderScanningParams
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ScanStarter(
    @JvmField val bleModeState: BleModeState,
    @JvmField val context: Context,
    @JvmField val configuration: ScanConfiguration
) : Runnable {
    override fun run() {
        // The same DeviceFilter is used twice: its evaluate() result goes to startScan, and the
        // object itself goes to the posted ScanStartTask.
        var callback = DeviceFilter()
        val scanner = bleModeState.connectionConfig.startScan(
            context,
            bleModeState.bleConfig,
            configuration.lockServiceCodeUuids(),
            bleModeState,
            configuration.readerConnectionParams,
            callback.evaluate()
        )
        // The trigger is created on bleModeState before the same rootOpeningTrigger is read again
        // and handed to the task.
        configuration.rootOpeningTrigger.create(bleModeState)
        val readerScanningParams: ReaderScanningParams = configuration.readerScanningParams
        val signalFilterCreator: SignalFilterCreator = readerScanningParams.getSignalFilterCreator()
        val filterAdapter = bleModeState.createFilterAdapter(
            configuration,
            bleModeState.bleConfig,
            signalFilterCreator
        )
        val rootOpeningTrigger: OpeningTriggerMediator = configuration.rootOpeningTrigger
        var callback2 = ScanStateHolder(bleModeState.getKeyStorage())
        val session = bleModeState.scanFilter.createSession(
            context,
            bleModeState.bleConfig,
            bleModeState,
            configuration
        )
        // The session is started here, so the ScanStartTask receives one that has already been
        // started.
        session.start()
        bleModeState.postTask(
            BleModeState.ScanStartTask(
                callback,
                context,
                filterAdapter,
                rootOpeningTrigger,
                callback2,
                configuration,
                session,
                scanner
            )
        )
        // The filter is built here but not registered
        IntentFilter(
            StringDecryptor.decryptAlt(
                "",
                (StringKeyProvider.baseKey() xor 0x286f939b).toChar(),
                (StringKeyProvider.baseKey() xor 0x286f93b6).toChar()
            )
        ).addAction(
            StringDecryptor.decryptAlt(
                "",
                (StringKeyProvider.baseKey() xor 0x286f93ae).toChar(),
                (StringKeyProvider.baseKey() xor 0x286f93b2).toChar()
            )
        )
        // The listener is registered only after the start task has been posted.
        bleModeState.listenerHolder.addListener(bleModeState.holder.base)
        BleModeState.getLogger(bleModeState)
    }
}
