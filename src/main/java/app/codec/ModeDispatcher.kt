package app.codec

import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import java.util.concurrent.CopyOnWriteArrayList

/** The reader sessions that scan with a configuration ([ReaderSession2]). */
class ModeDispatcher {
    /**
     * Copy-on-write, so an iteration sees a snapshot while add or clear run on other threads.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun add(listener: Listener) {
        // Keeps a listener listed once, however often it is added.
        listeners.addIfAbsent(listener)
    }

    fun clear() = listeners.clear()

    /** A reader session: told when its Bluetooth mode or Bluetooth's state changes, and how its scan goes. */
    interface Listener : BluetoothStateChangeReceiver.BluetoothStateListener {
        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)

        fun onScanStarted()

        fun onScanStopped()

        fun resume()
    }
}
