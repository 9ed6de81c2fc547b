/*
 * Runs an Android service that scans for BLE readers through the mobile keys API and moves in and
 * out of the foreground according to extras on each start intent. onStartCommand first settles the
 * foreground state from the intent. It then checks that the API is initialized, that BLE
 * permission is held for the configured mode and that BLE is supported, stopping itself if any
 * check fails. Otherwise it starts at most one scan session, guarded by a process-wide atomic flag
 * that stopScan clears. The open factory methods supply the keys, controller, configuration and
 * reader session, so a subclass can replace any of them.
 */
package app.codec

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

/**
 * Foreground BLE scanning service.
 */
abstract class BleKeyScanService : Service() {

    /**
     * Fetched on first use, which is the log call in onCreate, and reused for every later log in
     * this instance.
     */
    private val sessionHolder by lazy { ValueHolderProvider.instance.getValueHolder() }

    private var session: Session2? = null
    /**
     * Set only when a scan starts in onStartCommand; onDestroy stops it if present, passing a
     * ClearFlagAction built from this service.
     */
    private var readerSession: ReaderSession2? = null
    /**
     * Kept between start commands so a later intent without extras can call startForeground again
     * with the last notification.
     */
    var foregroundNotification: Notification? = null

    /**
     * Binding is not supported; the service is controlled only through start intents and stopScan.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        sessionHolder.log(StringDecryptor.decryptAlt("", (MaskProvider.mask() xor 0x948253e4.toInt()).toChar(), (MaskProvider.mask() xor 0x9482534c.toInt()).toChar()))
    }

    override fun onDestroy() {
        super.onDestroy()
        readerSession?.stopSession(onDone = ClearFlagAction(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sessionHolder.log(StringDecryptor.decryptAlt("", (SaltProvider.salt() xor 0x10713c60).toChar(), (SeedProvider.seed() xor 0x286f93b0).toChar()), intent)
        intent?.let {
            // The three extras are checked in order: a notification wins over the stop key, and a
            // remembered notification is used only when neither is present.
            val notification = it.getParcelableExtra<Notification>(notificationExtraKey)
            if (notification != null) {
                foregroundNotification = notification
                sessionHolder.log(StringDecryptor.decrypt("", (MaskProvider.mask() xor 0x94825350.toInt()).toChar(), (SeedProvider.seed() xor 0x286f9309).toChar(), (0x9482534a.toInt() xor MaskProvider.mask()).toChar()), it)
                startForeground(foregroundId, notification)
            } else if (it.hasExtra(stopExtraKey)) {
                sessionHolder.log(StringDecryptor.decrypt("", (0x9482534a.toInt() xor MaskProvider.mask()).toChar(), (PadProvider.pad() xor 0x1006ed77).toChar(), (MaskProvider.mask() xor 0x9482534e.toInt()).toChar()), it)
                // Removes the notification and forgets it, so a later plain intent takes the
                // finishWith branch instead of restoring the foreground.
                stopForeground(true)
                foregroundNotification = null
            } else if (foregroundNotification != null) {
                sessionHolder.log(StringDecryptor.decryptAlt("", (SeedProvider.seed() xor 0x286f9363).toChar(), (SaltProvider.salt() xor 0x10713c42).toChar()), it)
                startForeground(foregroundId, foregroundNotification)
            } else {
                // No notification extra, no stop key and nothing remembered, so the foreground
                // state is cleared.
                finishWith(StringDecryptor.decryptAlt("", (SaltProvider.salt() xor 0x10713c87).toChar(), (SaltProvider.salt() xor 0x10713c45).toChar()), it)
            }
        } ?: run {
            // A null intent gets the same clean-up as an intent without extras; the checks below
            // still run in every case.
            finishWith(StringDecryptor.decrypt("", (SaltProvider.salt() xor 0x10713c81).toChar(), (SeedProvider.seed() xor 0x286f93a2).toChar(), (MaskProvider.mask() xor 0x94825348.toInt()).toChar()), intent)
        }

        val mobileKeys = MobileKeysApi.getInstance()
        if (!mobileKeys.isInitialized) {
            sessionHolder.log(StringDecryptor.decryptAlt("", (MaskProvider.mask() xor 0x9482530f.toInt()).toChar(), (MaskProvider.mask() xor 0x9482534f.toInt()).toChar()), intent)
            stopSelf()
        } else if (!BleSupportHelper.hasBlePermission(this, scanConfiguration().bluetoothMode())) {
            sessionHolder.log(StringDecryptor.decrypt("", (SeedProvider.seed() xor 0x286f9364).toChar(), (PadProvider.pad() xor 0x1006edf3).toChar(), (0x10713c45 xor SaltProvider.salt()).toChar()), intent)
            stopSelf()
        } else if (!BleSupportHelper.supportsBle(this)) {
            sessionHolder.log(StringDecryptor.decrypt("", (SaltProvider.salt() xor 0x10713c3a).toChar(), (SeedProvider.seed() xor 0x286f9357).toChar(), (MaskProvider.mask() xor 0x9482534b.toInt()).toChar()), intent)
            stopSelf()
        } else if (isRunning.compareAndSet(false, true)) {
            sessionHolder.log(StringDecryptor.decrypt("", (PadProvider.pad() xor 0x1006edd7).toChar(), (PadProvider.pad() xor 0x1006ed05).toChar(), (0x9482534f.toInt() xor MaskProvider.mask()).toChar()), intent)
            val newSession = Session2.create(StringDecryptor.decrypt("", (SaltProvider.salt() xor 0x10713c88).toChar(), (MaskProvider.mask() xor 0x948253e9.toInt()).toChar(), (SaltProvider.salt() xor 0x10713c41).toChar())) as Session2
            session = newSession

            // rebuildModes runs before startScanning on the new reader session, and the configured
            // object is what gets stored.
            readerSession = createReaderSession(scanConfiguration(), newSession).apply {
                rebuildModes()
                startScanning()
            }
        }
        sessionHolder.log(StringDecryptor.decrypt("", (MaskProvider.mask() xor 0x9482537c.toInt()).toChar(), (SaltProvider.salt() xor 0x10713c8a).toChar(), (SaltProvider.salt() xor 0x10713c46).toChar()), intent)
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so its notification extra brings the foreground back.
        return START_REDELIVER_INTENT
    }

    open fun mobileKeys(): MobileKeys {
        return MobileKeysApi.getInstance().mobileKeys
    }

    open fun createReaderSession(
        configuration: ScanConfiguration,
        session: Session2
    ): ReaderSession2 {
        // The application context is used here rather than the service itself.
        return ReaderSession2(applicationContext, configuration, session, mobileKeys())
    }

    open fun readerConnectionController(): ReaderConnectionController {
        return MobileKeysApi.getInstance().readerConnectionController
    }

    open fun scanConfiguration(): ScanConfiguration {
        // Taken from the controller each time, so the permission check and the new session both
        // read the controller's current configuration.
        return readerConnectionController().scanConfiguration
    }

    /**
     * Logs the message with the intent, then leaves the foreground and drops the stored
     * notification so it cannot be reused.
     */
    private fun finishWith(message: String, intent: Intent?) {
        sessionHolder.log(message, intent)
        stopForeground(true)
        foregroundNotification = null
    }

    companion object {
        /**
         * Passed to every startForeground call; Android requires this id to be non-zero.
         */
        private var foregroundId = 432
        /** Extra key for the Notification passed to startForeground() */
        @JvmField
        var notificationExtraKey = StringDecryptor.decrypt("", (SeedProvider.seed() xor 0x286f9352).toChar(), (SaltProvider.salt() xor 0x10713cff).toChar(), (SeedProvider.seed() xor 0x286f93b6).toChar())
        @JvmField
        var stopExtraKey = StringDecryptor.decryptAlt("", (MaskProvider.mask() xor 0x9482530e.toInt()).toChar(), (PadProvider.pad() xor 0x1006ed21).toChar())
        /**
         * Lives in the companion, so it is shared by all instances in the process and survives a
         * service being destroyed and recreated.
         */
        private val isRunning = AtomicBoolean(false)
        private val log = LoggerFactory.getLogger(Companion::class.java)!!

        // The extra keys and the notification id are assigned again once the other fields are set
        init {
            // The init block runs after the property initializers above, so the values assigned
            // here are the ones callers read.
            notificationExtraKey = StringDecryptor.decryptAlt("", (SaltProvider.salt() xor 0x10713cd5).toChar(), (MaskProvider.mask() xor 0x94825349.toInt()).toChar())
            stopExtraKey = StringDecryptor.decrypt("", (PadProvider.pad() xor 0x1006ed84).toChar(), (SeedProvider.seed() xor 0x286f937f).toChar(), (SeedProvider.seed() xor 0x286f93b1).toChar())
            foregroundId = 432
        }

        /**
         * Stops the BLE scan service.
         * @param context An Android context
         */
        @JvmStatic
        fun stopScan(context: Context) {
            // Only a caller that finds the flag true does the stop work; later calls, or calls
            // made before any scan started, do nothing.
            val wasRunning = isRunning.compareAndSet(true, false)
            if (wasRunning) {
                ValueHolderProvider.instance.getValueHolder().logMessage(StringDecryptor.decryptAlt("", (PadProvider.pad() xor 0x1006edf1).toChar(), (PadProvider.pad() xor 0x1006ed23).toChar()))
                val serviceIntent = Intent(context, BleScanService::class.java)
                context.stopService(serviceIntent)
                // After stopping the library's scan service, its component is disabled, so it
                // stays off until something enables it again.
                AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
            }
        }
    }
}
