/*
 * Provides an API 19 GATT backend on top of BaseBleGatt. connect opens a connection with the app
 * context and the autoConnect option from connectOptions(), then invokes a method on the returned
 * GATT by reflection before handing it back. MTU negotiation and connection priority are both
 * no-ops here, so this level never requests either of them.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * GATT backend for API 19. Connects without a transport argument, then invokes
 * a no-argument method, looked up by reflection, on the returned GATT.
 */
@TargetApi(19)
open class GattCompat19(
    context: Context, scanController: BleScanRunner, attMtuToConnectParams: Map<Int, UuidPair>,
    connectionListener: ConnectionListener, defaultConnectionParams: ConfigSource,
    connectOptions: ConfigSource.ConnectOptions,
) : BaseBleGatt(context, scanController, attMtuToConnectParams, connectionListener, defaultConnectionParams, connectOptions) {
    private val logger: Logger = LoggerFactory.getLogger(GattCompat19::class.java)!!

    /**
     * gatt is not touched, and the result is false on every call.
     */
    override fun negotiateMtu(gatt: BluetoothGatt): Boolean {
        return false
    }

    override fun connect(
        device: BluetoothDevice, callback: BleGattCallback
    ): BluetoothGatt {
        val gatt: BluetoothGatt = device.connectGatt(
            appContext(), connectOptions().autoConnect(), callback
        )
        // The reflective call finishes before the GATT is returned, so whatever it changes is
        // already in place when the caller receives the object.
        reflectOnGatt(gatt)
        return gatt
    }

    /**
     * Empty override: priority requests are accepted and dropped on this level.
     */
    override fun setConnectionPriority(gatt: BluetoothGatt, priority: Int) {}

    // Reflection failures are ignored.
    private fun reflectOnGatt(gatt: BluetoothGatt) {
        val gattClass: Class<*>
        try {
            gattClass = gatt.javaClass
        } catch (e: Exception) {
            return
        }

        // The name is built at runtime and looked up with no parameter types, so only a public
        // method that takes no arguments can match.
        val methodName = StringDecryptor.decryptAlt("", (XorKeySource.nextKey() xor 0x1006ed3e).toChar(), (SeededLongSource.nextInt() xor 0x10713c42).toChar())

        try {
            // The return value of invoke is discarded.
            gattClass.getMethod(methodName).invoke(gatt)
        } catch (e: Exception) {
        }
    }

    /**
     * negMtu is ignored and no super call is made, so this override records no MTU value.
     */
    override fun onMtuUpdated(negMtu: Int) {
        // The decoded string is not used.
        StringDecryptor.decrypt("", (BloomFilterSource.checkWithFpp() xor 0x286f931e).toChar(), (BloomFilterSource.checkWithFpp() xor 0x286f9311).toChar(), (SeededLongSource.nextInt() xor 0x10713c40).toChar())
    }
}
