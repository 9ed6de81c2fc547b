/*
 * Releases one semaphore permit per service callback, whatever the status, so a thread waiting in
 * acquire wakes either way.
 */
package app.codec

import android.bluetooth.BluetoothGattService
import java.util.concurrent.Semaphore

class SemaphoreReleaser(val semaphore: Semaphore) : (Int, BluetoothGattService) -> Unit {
    override fun invoke(status: Int, service: BluetoothGattService) {
        onServiceDiscovered(status, service)
    }

    fun onServiceDiscovered(status: Int, service: BluetoothGattService) {
        semaphore.release()
    }

}
