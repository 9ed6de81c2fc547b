package app.codec

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.util.concurrent.Executors
import org.slf4j.LoggerFactory

/**
 * Runs the BLE session's work on its looper thread ([Session2]): tasks posted now or later,
 * removed again, and the thread ended.
 */
interface BleScanRunner {
    fun post(task: Runnable): Boolean

    fun postDelayed(task: Runnable, delayMillis: Long): Boolean

    fun removeCallbacks(task: Runnable)

    fun quit()
}

/** The same runner, as the GATT, scanner and advertiser files name it. */
typealias HandlerDispatchApi = BleScanRunner
typealias CallbackHandler = BleScanRunner

/** Work that waits (a session's teardown), off the session's and the main thread. */
object BackgroundTasks {
    /**
     * Threads are daemons, so waiting teardown work does not keep the JVM alive; idle ones are
     * reused.
     */
    private val executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }

    fun execute(task: () -> Unit) = executor.execute(task)
}

object ScreenState {
    fun isInteractive(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}

class UnsupportedServiceException(serviceName: String) : RuntimeException(serviceName)

/** Asks the reader connection controller again to scan once the app is in the foreground. */
class ScanRetryTask(private val connection: BleReaderConnection, private val retriesLeft: Int) : Runnable {
    /**
     * Each retry passes one fewer; a task made with 3 asks again with 2.
     */
    override fun run() = BleReaderConnection.scanWhenForegroundStatic(connection, retriesLeft - 1)
}

/** What the scan service does once its reader session has stopped: it shows no notification any more. */
class ClearFlagAction(private val service: BleKeyScanService) : () -> Unit {
    override fun invoke() {
        // With no notification set, the service shows none any more.
        service.foregroundNotification = null
    }
}

/**
 * Logs the scan service's steps, each with the intent it handles: [BleSessionState] from
 * [OpenerFactory], the event sink's [AccessLogger] from Android 10.
 */
interface Opener {
    fun log(message: String, intent: Intent? = null)

    fun logMessage(message: String)
}

/** A service session's steps: started with an intent, stopped, resumed with the intent again. */
interface BleSessionState : Opener {
    fun onStart(eventType: String, intent: Intent)

    fun onStop(eventType: String)

    fun onResume(eventType: String, intent: Intent?)

    /**
     * A logged intent counts as a resume and a plain message as a stop, so implementations write
     * only the three session steps.
     */
    override fun log(message: String, intent: Intent?) = onResume(message, intent)

    override fun logMessage(message: String) = onStop(message)
}

/** Before Android 10: the steps go to the log alone. */
class IntentLogger : BleSessionState {
    private val logger = LoggerFactory.getLogger(IntentLogger::class.java)

    override fun onStart(eventType: String, intent: Intent) = logger.debug("{} {}", eventType, intent)

    override fun onStop(eventType: String) = logger.debug("{}", eventType)

    override fun onResume(eventType: String, intent: Intent?) = logger.debug("{} {}", eventType, intent)
}

/** Hands out the scan service's logger, made once by [OpenerFactory]. */
class ValueHolderProvider private constructor() {
    /**
     * Made on the first getValueHolder call and kept; lazy's default lock makes concurrent first
     * calls share one.
     */
    private val holder: Opener by lazy { OpenerFactory.invoke() }

    fun getValueHolder(): Opener = holder

    companion object {
        @JvmStatic
        val instance = ValueHolderProvider()
    }
}
