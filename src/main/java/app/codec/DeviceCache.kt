package app.codec

import java.util.Collections
import org.slf4j.LoggerFactory

/**
 * Caches the bluetooth devices that are currently available, i.e. we have heard their
 * advertisements and the advertisement is still fresh.
 */
abstract class DeviceCache<T : Device2>(
    private val settings: ScanSettings2, handler: BleScanRunner,
    private val observer: CacheObserver,
    private val stats: CacheStats,
) {

    /**
     * Collection of the devices that are in the cache, keyed by address.
     */
    private val devices = Collections.synchronizedMap(mutableMapOf<String, T>())
    private val index = SortedIndex(devices, this::expire)
    private val timer = ScanTimer( handler, index, settings.scanCleanupInterval())
    private var count = 0
    private val logger = LoggerFactory.getLogger(DeviceCache::class.java)
    private val vendorParser = VendorDataParser(settings.defaultAdvertisementVendorData())

    // Strongest signal first.
    private fun sortedDevices(): List<T> {
        return devices.values.sortedByDescending { it.reading().rssi() }
    }

    /**
     * Retrieves the [Device2] that accompanies the indicated bluetooth device and advertisement. If there was
     * no item available, a new one will be created and inserted to the cache. The returned
     * bluetooth device data is updated with the new advertisement as well, taking the [rssiSensitivity] into
     * account.
     */
    fun getOrAdd(record: PooledRecord): T {
        val wasEmpty = devices.isEmpty()
        val address = record.name
        val request = vendorParser.parse(record.data)

        var inserted = false
        var device: T? = devices[address]
        if (device == null) {
            device = createDevice(address, request)
            val active = device.state().readerSettings().isActive()
            if (active) {
                ++count
            }
            devices[address] = device
            inserted = true
        }

        if (!inserted) {
            val active = device.state().readerSettings().isActive()
            val willBeActive = request.readerSettings().isActive()
            if (active != willBeActive) {
                if (willBeActive) {
                    ++count
                } else if (active) {
                    --count
                }
            }
        }

        device.update(record, request, settings.rssiSensitivity())


        if (wasEmpty) {
            stats.onFirstDevice()
        }
        if (count > 0) {
            stats.onActive()
        } else {
            stats.onIdle()
        }

        val result = updateDevice(device)
        if (inserted) {
            observer.add(result)
        } else {
            observer.update(result)
        }

        return result
    }

    /**
     * Clears the cache of all bluetooth devices and resets the active device count.
     */
    open fun clear() {
        devices.clear()
        count = 0
    }

    fun findByAddress(address: String): T? {
        for (value in devices.values) {
            if (value.address().equals(address, ignoreCase = true)) {
                return value
            }
        }
        return null
    }

    /**
     * Stops and restarts the cleanup timer.
     */
    open fun reset() {
        timer.stop()
        restartTimer()
    }

    /**
     * Expires (removes) devices that have not received a new advertisement within the scan timeout.
     */
    fun expire(timeCode: Long) {
        val wasEmpty = devices.isEmpty()
        val expiredAt = timeCode - settings.scanTimeout()
        devices.entries.removeAll { (_, device) ->
            var isExpired = false
            if (expiredAt > device.reading().timestamp()) {
                isExpired = true
                val active = device.state().readerSettings().isActive()
                if (active) {
                    --count
                    if (count < 1) {
                        stats.onIdle()
                    }
                }
                observer.expireDevice(updateDevice(device))
            }
            isExpired
        }
        if (devices.isEmpty() && !wasEmpty) {
            stats.onAllExpired()
        }
    }

    open fun stopTimer() {
        timer.stop()
    }

    /**
     * Retrieves a sorted snapshot of the cache collection.
     */
    fun devicesSorted(): List<T> {
        return sortedDevices()
    }

    abstract fun createDevice(address: String, request: ScanRequest): T

    abstract fun updateDevice(device: T) : T

    private fun restartTimer() {
        timer.start()
    }
}
