/*
 * Hands out one shared MasterDeviceManager per connection kind and starts a connection on it.
 * Devices whose isConnectable flag is false go to a BleConnectionFlow, others to a
 * BleInitializationState; the first call for a kind fixes the context, service and device its
 * manager is built with, and later calls reuse that manager.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import java.util.concurrent.ConcurrentHashMap

object ConnectionFactory {
    // One shared connection per connection type
    private val connections = ConcurrentHashMap<ConnectionType, MasterDeviceManager>()

    private enum class ConnectionType {
        LEGACY,
        BLUENET,
    }

    fun connect(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: JustinBluetoothDevice,
    ): MasterDeviceManager =
        if (!justinBluetoothDevice.isConnectable) {
            // A candidate manager is constructed on every call and discarded when one is already
            // stored; putIfAbsent keeps the store-or-keep choice atomic.
            connections.putIfAbsent(
                ConnectionType.LEGACY,
                BleConnectionFlow(context, justinBleService, justinBluetoothDevice),
            )
            connections[ConnectionType.LEGACY]!!
        } else {
            connections.putIfAbsent(
                ConnectionType.BLUENET,
                BleInitializationState(
                    context,
                    justinBleService,
                    justinBluetoothDevice,
                ),
            )
            connections[ConnectionType.BLUENET]!!
        }.apply { connect(justinBluetoothDevice) }
}
