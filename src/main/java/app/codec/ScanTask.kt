/*
 * Starts a BLE scan session when run. It resets the shared BleScanHolder, stores the context and
 * configurations, builds and starts a scanner, then registers two Bluetooth state receivers. Every
 * result is written into the holder, so each later step depends on fields set earlier.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

class ScanTask(
    @JvmField val session: BleScanHolder,
    @JvmField val context: Context,
    @JvmField val scanConfiguration: ScanConfiguration
) : Runnable {
    override fun run() {
        // The reset runs first so that it cannot wipe the fields assigned below.
        session.clearAndReset()
        session.bluetoothContext = context
        session.stopped = false
        session.scanConfig = scanConfiguration
        // Lock service UUIDs come from the reader connection controller's own scan configuration
        val instance: MobileKeysApi = MobileKeysApi.getInstance()
        val readerConnectionController: ReaderConnectionController = instance.readerConnectionController
        // The map's keys are copied in its iteration order, and an empty map gives an empty list.
        session.readerConfig = BleReaderConfig(
            readerConnectionController.scanConfiguration.lockServiceCodeUuids().keys.toList()
        )
        session.scanHandler = PeripheralProvider.createScanner(
            context,
            session.config,
            session.sessionConfig,
            scanConfiguration,
            session
        )
        // readerSession must already be set, or the !! throws NullPointerException.
        session.coordinator = OpeningCoordinator(
            session.readerSession!!.eventSink
        )
        val scanner = session.scanHandler.buildScanner(
            session.config,
            context,
            session,
            session.sessionConfig
        )
        // If start throws, neither the scanner nor the receivers are stored.
        scanner.start()
        session.activeScanner = scanner
        // The receivers are registered only after the scanner is running.
        val stateRecv = StateReceiver(context, session)
        stateRecv.register()
        session.stateReceiver = stateRecv
        val rcvBle = BluetoothStateChangeReceiver(session, context)
        rcvBle.register()
        session.stateChangeReceiver = rcvBle
    }
}
