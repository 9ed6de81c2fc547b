package app.codec

/** Told each time a [ScanTimer] runs out. */
fun interface ScanListener<T> {
    fun run(value: T)
}

/**
 * Runs its listener on the session's runner every [timeoutMillis] from [start] until [stop]: the
 * cache's cleanup, the scanner's restart, the advertiser's renewal (which names it CallbackRegistry).
 */
class ScanTimer<T>(
    private val runner: BleScanRunner,
    private val listener: ScanListener<T>,
    private val timeoutMillis: Long,
) {
    private val tick = object : Runnable {
        override fun run() {
            // Reposting before the listener runs keeps the period going even when the listener
            // throws, and a stop called from inside the listener still cancels the new tick.
            runner.postDelayed(this, timeoutMillis)
            // The listener always receives null, whatever T is.
            @Suppress("UNCHECKED_CAST")
            listener.run(null as T)
        }
    }

    /** Starts the count again from now. */
    fun start() {
        // Removing first leaves at most one pending tick, so calling start twice does not double
        // the rate.
        runner.removeCallbacks(tick)
        runner.postDelayed(tick, timeoutMillis)
    }

    fun stop() = runner.removeCallbacks(tick)

    fun restart() = start()

    fun cancel() = stop()

    fun resetAll() = start()

    fun cancelAll() = stop()
}

typealias CallbackRegistry = ScanTimer<Any?>

/** The cache's cleanup: [PeripheralCleaner] over the devices, which expires those not heard of lately. */
typealias SortedIndex<T> = PeripheralCleaner<T>
