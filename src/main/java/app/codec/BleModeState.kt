package app.codec

import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The central side of a BLE reader session ([ReaderSession2]), on the session's thread: [start]
 * scans ([ScanStarter]), the readers heard go to the scan's cache and the root opening trigger,
 * an opening connects to the reader's GATT, and [release] closes it all ([CloseSessionTask]).
 * Openings are told to the app's listeners on the event bus.
 */
class BleModeState(
    private val runner: Session2,
    private val sessionListener: ReaderSession2,
    private val tracker: ReaderTracker,
    private val settings: ModeSettingsProvider,
    private val host: ManagerHost,
    private val channel: SeosReaderChannel,
    private val slot: ReaderSession2.Holder,
) : ConnectionListener, ScanPolicy, CacheObserver {

    private lateinit var context: Context
    private lateinit var configuration: ScanConfiguration
    lateinit var bleConfig: BleReaderConfig
        private set
    @Volatile
    private var session: Session? = null
    @Volatile
    private var closed = false
    private var closeRequested = false
    private var pendingCallback: (() -> Unit)? = null
    private var pendingWork: Runnable? = null
    private var timestamp: Long? = null

    /** How the session connects to readers and scans. */
    val connectionConfig: ModeSettingsProvider get() = settings
    val scanFilter: ModeSettingsProvider get() = settings
    val listenerHolder = ListenerHolder()
    val holder = ReceiverHolder()

    /** Takes the context and configuration the session scans with. */
    fun detach(context: Context, configuration: ScanConfiguration) {
        this.context = context
        this.configuration = configuration
        bleConfig = configuration.readerConnectionParams
    }

    fun start() {
        closed = false
        post(ScanStarter(this, context, configuration))
    }

    /** Closes the session; [callback] runs once it is closed. */
    @Synchronized
    fun release(callback: () -> Unit) {
        if (session == null) {
            runner.removeCallbacks(pendingWork ?: Runnable {})
            closed = true
            callback()
        } else {
            runner.post(CloseSessionTask(this, callback))
        }
    }

    /** Bluetooth's state changed: the scan starts again once the time of the change is known. */
    fun refresh() {
        post(GuardedLoadTimestampTask(this))
    }

    fun isActive(): Boolean = session != null && !closed

    fun isClosed(): Boolean = closed

    fun getSession(): Session = session!!

    fun getKeyStorage(): ReaderChannel = channel

    fun postTask(task: Runnable) {
        runner.post(task)
    }

    private fun post(task: Runnable) {
        pendingWork = task
        runner.post(task)
    }

    fun createFilterAdapter(configuration: ScanConfiguration, bleConfig: BleReaderConfig, signalFilterCreator: SignalFilterCreator): ReaderFilterAdapter =
        ReaderFilterAdapter(configuration, runner, this, sessionListener, signalFilterCreator)

    /** The readers heard now, strongest first. */
    fun listReaders(): List<Reader> = session?.getWorker()?.listReaders() ?: emptyList()

    override fun runner(): BleScanRunner = runner

    @Synchronized
    override fun attach(controller: BaseScanner, handle: BaseBleGatt, worker: ReaderFilterAdapter) {
        session = Session(controller, handle, tracker, worker)
        // Released while its scan was starting: the scan that has just started is closed at once.
        if (closed) CloseSessionTask(this, null).run()
    }

    override fun onScanResult(record: PooledRecord) {
        session?.getWorker()?.getOrAdd(record)
    }

    override fun add(device: Any) = heard(device as ScanFilterReader)

    override fun update(device: Any) = heard(device as ScanFilterReader)

    override fun expireDevice(device: Any) = tracker.forget((device as ScanFilterReader).address())

    // A reader not opened since it came in range is put to the root opening trigger.
    private fun heard(reader: ScanFilterReader) {
        val worker = session?.getWorker() ?: return
        if (tracker.shouldOpen(reader.address())) {
            configuration.rootOpeningTrigger.onReaderUpdated(context, reader, worker.inProximity())
        }
    }

    /** Opens the reader over GATT, unless an opening is going on. */
    fun open(reader: Reader, openingType: OpeningType) {
        val current = session ?: return
        if (reader !is ScanFilterReader || closed || slot.value != null || host.busy) return
        slot.value = ActiveReader(reader, openingType)
        host.busy = true
        tracker.opened(reader.address())
        current.getHandle().open(reader, openingType, ScanStateHolder(channel).channel())
    }

    override fun onOpened(reader: ScanFilterReader, openingType: OpeningType) =
        EventBus.getInstance(context).post(BleConnectionEvent(reader, openingType, null, null))

    override fun onClosed(reader: ScanFilterReader, result: OpeningResult) {
        EventBus.getInstance(context).post(BleConnectionEvent(reader, null, result, null))
        openingEnded()
    }

    override fun onFailed(reader: ScanFilterReader, openingType: OpeningType, status: OpeningStatus) {
        EventBus.getInstance(context).post(BleConnectionEvent(reader, openingType, null, status))
        openingEnded()
    }

    // A close asked for during the opening runs now.
    private fun openingEnded() {
        slot.value = null
        host.busy = false
        if (closeRequested) {
            closeRequested = false
            runner.post(CloseSessionTask(this, null))
        }
    }

    /** The session's scanner (controller), GATT (handle), readers opened (tracker) and reader cache (worker). */
    class Session(
        private val controller: BaseScanner,
        private val handle: BaseBleGatt,
        private val tracker: ReaderTracker,
        private val worker: ReaderFilterAdapter,
    ) {
        @Volatile
        var stopping = false

        fun getController(): BaseScanner = controller

        fun getHandle(): BaseBleGatt = handle

        fun getTracker(): ReaderTracker = tracker

        fun getWorker(): ReaderFilterAdapter = worker
    }

    /** Keeps the Bluetooth state receiver registered while the session scans. */
    inner class ListenerHolder {
        private var listener: BluetoothStateChangeReceiver? = null

        fun addListener(receiver: BluetoothStateChangeReceiver) = setListener(receiver)

        fun setListener(receiver: BluetoothStateChangeReceiver?) {
            listener?.unregister()
            listener = receiver
            receiver?.register()
        }
    }

    /** The receiver that tells the reader session of Bluetooth's state. */
    inner class ReceiverHolder {
        val base: BluetoothStateChangeReceiver by lazy { BluetoothStateChangeReceiver(sessionListener, context) }
    }

    /**
     * Starts the session once its scanner scans: the scanner, the GATT (with the connection
     * priority the device filter asks for) and the reader cache, whose cleanup starts.
     */
    class ScanStartTask(
        private val deviceFilter: DeviceFilter,
        private val context: Context,
        private val filterAdapter: ReaderFilterAdapter,
        private val rootOpeningTrigger: OpeningTriggerMediator,
        private val stateHolder: ScanStateHolder,
        private val configuration: ScanConfiguration,
        private val scanner: BaseScanner,
        private val gatt: BaseBleGatt,
    ) : Runnable {
        override fun run() {
            gatt.connectionPriority = deviceFilter.evaluate()
            gatt.listener.attach(scanner, gatt, filterAdapter)
            filterAdapter.reset()
        }
    }

    /** Whether a close must wait: an opening is going on. */
    object StateChecker {
        fun isPending(owner: BleModeState): Boolean = owner.slot.value != null
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BleModeState::class.java)

        @JvmStatic
        fun getLogger(owner: BleModeState): Logger = logger

        @JvmStatic
        fun getStateChecker(owner: BleModeState): StateChecker = StateChecker

        @JvmStatic
        fun cancelPendingWork(owner: BleModeState) {
            owner.pendingWork?.let { owner.runner.removeCallbacks(it) }
            owner.pendingWork = null
        }

        @JvmStatic
        fun setCloseRequested(owner: BleModeState, requested: Boolean) {
            owner.closeRequested = requested
            if (requested) owner.closed = true
        }

        @JvmStatic
        fun setPendingCallback(owner: BleModeState, callback: Function0<*>?) {
            owner.pendingCallback = callback?.let { { it.invoke(); Unit } }
        }

        /** The callback of a close that waited for an opening; it runs in place of the next close's. */
        @JvmStatic
        fun getCloseCallback(owner: BleModeState): Function0<*>? {
            owner.closed = true
            val callback = owner.pendingCallback ?: return null
            owner.pendingCallback = null
            return callback
        }

        @JvmStatic
        fun getListenerHolder(owner: BleModeState): ListenerHolder = owner.listenerHolder

        @JvmStatic
        fun setTimestamp(owner: BleModeState, timestamp: Long?) {
            owner.timestamp = timestamp
        }

        @JvmStatic
        fun performAction(owner: BleModeState, action: OpeningTriggerAction) = owner.open(action.reader, action.openingType)
    }
}

/** The readers opened while in range: each is opened once until it leaves. */
class ReaderTracker {
    private val opened = java.util.Collections.synchronizedSet(HashSet<String>())

    fun shouldOpen(address: String): Boolean = address !in opened

    fun opened(address: String) {
        opened.add(address)
    }

    fun forget(address: String) {
        opened.remove(address)
    }

    fun clear() = opened.clear()
}

/** Whether a side of the session is busy opening a reader. */
class ManagerHost(@Volatile var busy: Boolean)

/** The reader being opened, and how. */
class ActiveReader(val reader: Reader, val openingType: OpeningType)

/** The connection priority asked of a reader's GATT: high, for a quick opening. */
class DeviceFilter {
    fun evaluate(): Int = android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_HIGH
}

/** The keys' channel; each opening gets a channel of its own. */
class ScanStateHolder(private val keys: ReaderChannel) {
    fun channel(): ReaderChannel = keys.copy()
}

/**
 * What the central side is built of: the GATT of this Android version ([ScanResultHandler] from
 * 8, [GattCompat23] from 6, else [GattCompat19]) and the scanner ([TimeoutBleScanner] from 7).
 */
class ModeSettingsProvider {
    fun startScan(
        context: Context,
        config: BleReaderConfig,
        uuids: Map<Int, UuidPair>,
        listener: ConnectionListener,
        options: BleReaderConfig,
        connectionPriority: Int,
    ): BaseBleGatt {
        val runner = listener.runner()
        val gatt = when {
            Build.VERSION.SDK_INT >= 26 -> ScanResultHandler(context, runner, uuids, listener, config, options)
            Build.VERSION.SDK_INT >= 23 -> GattCompat23(context, runner, uuids, listener, config, options)
            else -> GattCompat19(context, runner, uuids, listener, config, options)
        }
        gatt.connectionPriority = connectionPriority
        return gatt
    }

    fun createSession(context: Context, config: BleReaderConfig, policy: BleModeState, configuration: ScanConfiguration): BaseScanner =
        if (Build.VERSION.SDK_INT >= 24) TimeoutBleScanner(context, policy.runner(), policy, configuration)
        else BleScanner(context, policy.runner(), policy, configuration)
}

/** BLE's kind of reader session, as the SDK's events name it. */
object BleSessionKind : SessionLimits
