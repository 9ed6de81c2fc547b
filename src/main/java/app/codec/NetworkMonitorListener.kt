package app.codec

/** Told when the network comes back, so that a waiting task can start. */
interface NetworkMonitorListener {
    fun onTransactionStarted()
}
