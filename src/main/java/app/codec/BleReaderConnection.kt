/*
 * Implements a reader connection controller by handing each request to a collaborator: reader
 * listing and opening go to the scan configuration's root opening trigger, network openings to the
 * network reader controller, and HCE and NFC openings to component toggles. Scanning runs through
 * BleScanService. startScanning first checks that background scanning is allowed, then tries to
 * start the scan while the app is in the foreground, retrying on a shared lazily created Handler.
 * stopScanning clears that Handler's queue, so no pending retry restarts a scan after the stop.
 */
package app.codec

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import kotlin.reflect.KClass

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BleReaderConnection(
    context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val nfcParameters: NfcParameters,
    private val networkReaderController: NetworkReaderController
) : ReaderConnectionController {

    /**
     * Keeps only the application context, so the connection holds that rather than whatever
     * context was passed in; every service start, component toggle and service lookup below uses
     * it.
     */
    private val appContext: Context = context.applicationContext
    /**
     * HandlerFactory is the initializer for Kotlin's default synchronized lazy, so the Handler is
     * built on first access and the same instance is shared by startScanning, stopScanning and the
     * retry posts.
     */
    private val handlerLazy = lazy(HandlerFactory)
    private val handler: Handler
        get() = handlerLazy.value
    private val logger: Logger = LoggerFactory.getLogger(BleReaderConnection::class.java)

    /**
     * Reports scanning as whether BleScanService is currently running, not whether a retry is
     * still pending on the handler.
     */
    override fun isScanning(): Boolean =
        AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)

    override fun stopScanning() {
        // Passing null removes every pending callback and message on this handler, which includes
        // any queued ScanRetryTask, before the service is told to stop.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }

    override fun listReaders(): MutableList<Reader> =
        scanConfiguration.rootOpeningTrigger.listReaders()

    /**
     * Takes the size of a fresh listReaders call rather than a cached count.
     */
    override fun countReaders(): Int =
        scanConfiguration.rootOpeningTrigger.listReaders().size

    override fun getScanConfiguration(): ScanConfiguration = scanConfiguration

    fun getNetworkReaderController(): NetworkReaderController = networkReaderController

    override fun getNetworkParameters(): NetworkParameters =
        networkReaderController.networkConfiguration()

    override fun getNfcParameters(): NfcParameters = nfcParameters

    override fun startScanning() {
        // Throws ServiceNotInForegroundException when the configuration does not allow background
        // scanning. In that case the handler queue is left untouched and no scan is attempted.
        if (!scanConfiguration.allowBackgroundScanning())
            throw ServiceNotInForegroundException(
                StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ed9f).toChar(), (KeyConstantsB.keyA() xor 0x286f93b3).toChar())
            )
        // Clears retries left over from an earlier call so that only one retry chain runs, then
        // starts a new chain with 3 attempts remaining.
        handler.removeCallbacksAndMessages(null)
        scanWhenForeground(3)
    }

    override fun openNetworkReader(url: String) {
        networkReaderController.openNetworkReader(Uri.parse(url))
    }

    override fun enableNetworkOpeningsViaNfc() {
        // Enabling and disabling only flip a flag on NfcTagNetworkReaderActivity. The network
        // reader controller is not touched here.
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    override fun enableHce() {
        // Turns the HceService component on or off in the package through AndroidComponentUtil.
        // Nothing is started or stopped directly here.
        AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, true)
    }

    override fun disableHce() {
        AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, false)
    }

    override fun startForegroundScanning(notification: Notification?) {
        // A null notification is rejected with IllegalArgumentException before BleScanService is
        // called, so no foreground scan starts without one.
        if (notification == null) {
            throw IllegalArgumentException(
                StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ed4b).toChar(), (XorKeyC.xorC() xor 0x9482534e.toInt()).toChar())
            )
        }
        BleScanService.startForegroundScanning(appContext, notification)
    }

    override fun openReader(reader: Reader, openingType: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, openingType)
    }

    companion object {
        /**
         * Gives code outside the class a static, Java-callable way to reach the private
         * scanWhenForeground with a given remaining count.
         */
        @JvmStatic
        fun scanWhenForegroundStatic(connection: BleReaderConnection, retries: Int) {
            connection.scanWhenForeground(retries)
        }
    }

    // Starts scanning when the app is in the foreground, otherwise schedules another attempt while attempts remain.
    private fun scanWhenForeground(retriesLeft: Int) {
        // Foreground is checked on every attempt. If the app is visible, the service starts at
        // once and nothing more is posted.
        if (isAppInForeground()) {
            BleScanService.startScanning(appContext)
        } else if (retriesLeft > 0) {
            handler.postDelayed(ScanRetryTask(this, retriesLeft), 200L)
        }
    }

    private fun isAppInForeground(): Boolean {
        // Looks up ActivityManager through SystemServiceReference, using the name that
        // serviceNameFor returns for that class.
        val serviceLookup = SystemServiceReference(this.appContext.applicationContext)
        // A null lookup result throws TypeCastException rather than letting the cast below fail on
        // null.
        val service = serviceLookup.invoke(serviceNameFor(ActivityManager::class))
            ?: throw TypeCastException(
                StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006edf0).toChar(), (XorKeyB.xorB() xor 0x10713c41).toChar())
            )
        val activityManager = service as ActivityManager
        val processes = activityManager.runningAppProcesses
        // Finds this process by pid in the running list. Lower importance values mean more
        // foreground, so only IMPORTANCE_FOREGROUND or anything ranked above it counts. A null
        // list or a missing entry gives false.
        return processes?.firstOrNull { it.pid == android.os.Process.myPid() }
            ?.let { it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
            ?: false
    }

    // Maps a system service class to the name used to look it up.
    private fun serviceNameFor(serviceClass: KClass<*>): String {
        // Matches on the exact KClass, so a subclass or an unlisted manager falls to the else
        // branch. Each listed class yields the name string built by StringDecryptor from its
        // arguments.
        return when (serviceClass) {
            PowerManager::class -> StringDecryptor.decryptAlt("", (KeyConstantsB.keyA() xor 0x286f93fd).toChar(), (XorKeyC.xorC() xor 0x9482534a.toInt()).toChar())
            WindowManager::class -> StringDecryptor.decryptAlt("", (XorKeyC.xorC() xor 0x948253d8.toInt()).toChar(), (KeyConstantsB.keyA() xor 0x286f93b6).toChar())
            LayoutInflater::class -> StringDecryptor.decryptAlt("", (XorKeyB.xorB() xor 0x10713cce).toChar(), (XorKeyC.xorC() xor 0x94825345.toInt()).toChar())
            ActivityManager::class -> StringDecryptor.decrypt("", (KeyConstantsB.keyA() xor 0x286f930c).toChar(), (XorKeyB.xorB() xor 0x10713c60).toChar(), (KeyConstantsB.keyA() xor 0x286f93b0).toChar())
            AlarmManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006edaa).toChar(), (KeyConstantsB.keyA() xor 0x286f93b6).toChar())
            NotificationManager::class -> StringDecryptor.decryptAlt("", (KeyConstantsB.keyA() xor 0x286f93d4).toChar(), (KeyConstantsB.keyA() xor 0x286f93b1).toChar())
            KeyguardManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ed73).toChar(), (KeyConstantsB.keyA() xor 0x286f93be).toChar())
            LocationManager::class -> StringDecryptor.decrypt("", (CharConstantsE.charE() xor 0x1006ed6a).toChar(), (KeyConstantsB.keyA() xor 0x286f9357).toChar(), (CharConstantsE.charE() xor 0x1006ed21).toChar())
            SearchManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006edc8).toChar(), (CharConstantsE.charE() xor 0x1006ed25).toChar())
            Vibrator::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ed7d).toChar(), (CharConstantsE.charE() xor 0x1006ed27).toChar())
            ConnectivityManager::class -> StringDecryptor.decrypt("", (KeyConstantsB.keyA() xor 0x286f9382).toChar(), (KeyConstantsB.keyA() xor 0x286f93e3).toChar(), (CharConstantsE.charE() xor 0x1006ed25).toChar())
            WifiManager::class -> StringDecryptor.decryptAlt("", (XorKeyC.xorC() xor 0x94825349.toInt()).toChar(), (XorKeyB.xorB() xor 0x10713c43).toChar())
            AudioManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ed38).toChar(), (CharConstantsE.charE() xor 0x1006ed22).toChar())
            MediaRouter::class -> StringDecryptor.decryptAlt("", (XorKeyC.xorC() xor 0x94825388.toInt()).toChar(), (CharConstantsE.charE() xor 0x1006ed21).toChar())
            TelephonyManager::class -> StringDecryptor.decrypt("", (XorKeyC.xorC() xor 0x948253a5.toInt()).toChar(), (KeyConstantsB.keyA() xor 0x286f9335).toChar(), (XorKeyC.xorC() xor 0x9482534e.toInt()).toChar())
            InputMethodManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006edc8).toChar(), (KeyConstantsB.keyA() xor 0x286f93b5).toChar())
            UiModeManager::class -> StringDecryptor.decrypt("", (XorKeyC.xorC() xor 0x948253f7.toInt()).toChar(), (XorKeyB.xorB() xor 0x10713cc2).toChar(), (KeyConstantsB.keyA() xor 0x286f93b0).toChar())
            DownloadManager::class -> StringDecryptor.decrypt("", (XorKeyC.xorC() xor 0x948253d9.toInt()).toChar(), (XorKeyB.xorB() xor 0x10713c64).toChar(), (XorKeyC.xorC() xor 0x9482534e.toInt()).toChar())
            BluetoothManager::class -> StringDecryptor.decrypt("", (KeyConstantsB.keyA() xor 0x286f93bd).toChar(), (CharConstantsE.charE() xor 0x1006ed44).toChar(), (CharConstantsE.charE() xor 0x1006ed22).toChar())
            BatteryManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ed1a).toChar(), (KeyConstantsB.keyA() xor 0x286f93bf).toChar())
            JobScheduler::class -> StringDecryptor.decrypt("", (XorKeyB.xorB() xor 0x10713ce4).toChar(), (XorKeyC.xorC() xor 0x948253f8.toInt()).toChar(), (CharConstantsE.charE() xor 0x1006ed21).toChar())
            SubscriptionManager::class -> StringDecryptor.decryptAlt("", (CharConstantsE.charE() xor 0x1006ede2).toChar(), (XorKeyC.xorC() xor 0x9482534a.toInt()).toChar())
            NetworkStatsManager::class -> StringDecryptor.decrypt("", (XorKeyC.xorC() xor 0x94825389.toInt()).toChar(), (XorKeyB.xorB() xor 0x10713c68).toChar(), (KeyConstantsB.keyA() xor 0x286f93b0).toChar())
            else -> throw UnsupportedServiceException(serviceClass.qualifiedName!!)
        }
    }
}
