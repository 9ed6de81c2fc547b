package app.codec

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Whether the SDK can reach its servers now, and who waits for the network to come back. */
class SdkInfo(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val callbacks = HashMap<NetworkMonitorListener, ConnectivityManager.NetworkCallback>()

    /**
     * True whenever a default network exists, whether or not it has been validated.
     */
    fun isReady(): Boolean = connectivity?.activeNetwork != null

    fun addListener(listener: NetworkMonitorListener) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = listener.onTransactionStarted()
        }
        // Adding the same listener again replaces its callback and unregisters the old one, so
        // each listener holds one registration.
        synchronized(callbacks) { callbacks.put(listener, callback) }?.let { connectivity?.unregisterNetworkCallback(it) }
        connectivity?.registerDefaultNetworkCallback(callback)
    }

    /** Stops telling the listeners. */
    fun cancelPending() {
        // The callbacks are copied and cleared under the lock, and unregistered outside it.
        synchronized(callbacks) { callbacks.values.toList().also { callbacks.clear() } }.forEach { connectivity?.unregisterNetworkCallback(it) }
    }
}
