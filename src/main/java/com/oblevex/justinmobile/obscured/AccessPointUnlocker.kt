/*
 * Runs one BLE unlock at a time. startUnlocking binds JustinBleService, sets the BLE running flag
 * in BackendStateStore, arms a main-thread timeout and starts a scan. The first device found is
 * connected through ConnectionFactory, and UnlockListener supplies the key, retries and reports
 * the result. Each outcome goes through reportFailure or reportSuccess, which post to the caller's
 * callbacks on the main looper and call cleanUp to close the service, clear the flag, drop pending
 * handler messages and disconnect the scanner. The callbacks, handler and retriesLeft fields are
 * set by startUnlocking and read by every later path, so it must run first.
 */
package com.oblevex.justinmobile.obscured

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.oblevex.justinmobile.sdk.ble.DeviceFoundCallback
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.ble.KeyCallback
import com.oblevex.justinmobile.sdk.ble.SuccessCallback
import com.oblevex.justinmobile.sdk.ble.UnlockCallbacks
import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.common.RetrieveParams
import com.oblevex.justinmobile.sdk.common.UnlockParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Abstract class that provides the mechanisms to discover and unlock an access point.
 */
abstract class AccessPointUnlocker protected constructor(private val context: Context) {

  /**
   * Bound BLE service, null until the service connection is established.
   */
  private var bleService: JustinBleService? = null

  private var scanner: BluetoothSessionManager? = null
  private var currentConnection: MasterDeviceManager? = null
  private var handler: Handler? = null
  /**
   * True from a bind request until either ServiceConnection method runs; bindService checks it so
   * a second bind is not requested while one is pending.
   */
  private var connecting = false
  private var callbacks: UnlockCallbacks? = null
  private var keyCallback: KeyCallback? = null
  /**
   * Reset to maxRetries on each start and decremented only by failures that carry a key: 3 becomes
   * 2 (retry), 1 (retry), 0 (report), so a device gets at most three connection runs.
   */
  private var retriesLeft = 0
  private val maxRetries = 3
  private val connectAttempts = 3
  /**
   * Used both as the scan duration passed to BluetoothSessionManager and as the delay of the
   * overall timeout, which retries do not restart.
   */
  private val timeoutMillis = 10_000

  private val log = LoggerFactory.getLogger(AccessPointUnlocker::class.java)
  private val preflightChecker = BlePermissionChecker(context)

  // UnlockParams used for the unlocking process
  protected val unlockParams: UnlockParams = UnlockParams.Builder()
    .setMode(UnlockingMode.STANDARD_MODE) // Sets the operation mode to STANDARD.
    .setVersion(TechnologyVersion.V1) // Uses protocol version 1.
    .build()

  /**
   * Defines callbacks for service binding, passed to bindService().
   */
  private val serviceConnection: ServiceConnection = object : ServiceConnection {
    // The cast only succeeds for the in-process LocalBinder; an initialize() failure is only
    // logged and bleService stays set.
    override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
      bleService = (service as JustinBleService.LocalBinder).getService()
      if (bleService != null) {
        // Instance initialization
        if (!bleService!!.initialize()) {
          log.trace("Unable to initialize Bluetooth")
        }
      }
      connecting = false
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
      // Service has been disconnected
      bleService = null
      connecting = false
    }
  }

  init {
    // Check BLE permissions
    // generate exception permissions are not correct.
    bindService()
    // The bind is requested before this check, and construction throws whatever exception the
    // checker returns.
    preflightChecker.checkBluetoothPermissions()?.let { throw it }
  }

  private fun startScanning(unlockingParams: UnlockParams) {
    log.debug("====== STARTING Bluetooth Low Energy SCANNING ======")
    val session = BluetoothSessionManager(context)
    session.connect(
      unlockingParams.scanConfig,
      timeoutMillis,
      object : BluetoothSessionManager.ConnectionCallback {
        // A null device means the scan timed out with nothing found, and it reports the same code
        // 410 as the overall timer.
        override fun onConnected(device: JustinBluetoothDevice?) {
          if (device != null) {
            log.debug(
              "Success called with device: ${device.name} - Address: ${device.address} - Path Loss: ${device.pathLoss}"
            )
            notifyPreDeviceFound()
            // The key is null on the first run, so UnlockListener asks keyCallback for one.
            executeConnectDevice(context, device, null, unlockingParams)
          } else {
            log.debug("Timeout reached with no devices found")
            reportFailure(JustinException(410))
          }
        }

        override fun onConnectionError(justinException: JustinException) {
          reportFailure(justinException)
        }
      },
    )
    // Kept so cleanUp can disconnect the scan session.
    this.scanner = session
  }

  private fun cleanUp() {
    log.debug("finishExecutionTasks")
    log.info("\u04ff Elapsed time: ${ElapsedTimer.formatElapsedSeconds()} sec")
    bleService?.close()
    // Context.unbindService throws IllegalArgumentException when nothing is bound, which happens
    // when cleanUp runs a second time.
    runCatching { context.unbindService(serviceConnection) }
    setRunning(false)
    // Also drops the pending timeout, so it cannot report 410 after the operation has finished.
    removeCallbacks()
    scanner?.disconnect()
  }

  /**
   * Read from BackendStateStore under BackendType.BLE, not from an instance field.
   */
  private val isRunning: Boolean
    get() = BackendStateStore.getState(BackendType.BLE)

  private fun bindService() {
    synchronized(this) {
      if (bleService == null && !connecting) {
        connecting = true
        val bindIntent = Intent(context, JustinBleService::class.java)
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
      }
    }
  }

  private fun setRunning(running: Boolean) {
    BackendStateStore.setState(BackendType.BLE, running)
  }

  private fun notifyPreDeviceFound() {
    // Skipped once the operation has ended, for example after the timeout fired.
    if (!isRunning) return
    log.info("\u04ff Pre device Found: ${ElapsedTimer.formatElapsedSeconds()} sec")
    handler?.post {
      log.info("\u04ff Device Found: ${ElapsedTimer.formatElapsedSeconds()} sec")
      // Only callbacks that also implement DeviceFoundCallback are told.
      if (callbacks is DeviceFoundCallback) {
        (callbacks as DeviceFoundCallback).onDeviceFound()
      }
    }
  }

  private fun reportFailure(failure: JustinException) {
    log.trace(failure.getLocalizedMessage()!!)
    // Delivered on the main looper; with no handler yet, nothing is reported and nothing is
    // cleaned up. The finally block runs cleanup even if onFailure throws.
    handler?.post {
      try {
        callbacks?.onFailure(failure)
      } finally {
        // 401 means another operation is already running; leave it untouched
        if (failure.code != 401) {
          cleanUp()

          // Aborted after cleanUp so the running flag is already false when the connection stops.
          currentConnection?.abort()
        }
      }
    }
  }

  private fun reportSuccess(opResultReportData: AuditTrail) {
    // A late success after a timeout or failure has cleared the flag is dropped.
    if (!isRunning) {
      return
    }
    // cleanUp runs before the post, so removeCallbacksAndMessages cannot remove the success
    // message.
    cleanUp()
    handler?.post {
      if (callbacks is SuccessCallback) {
        (callbacks as SuccessCallback).onSuccess(opResultReportData.toAuditRecord())
      }
      // Cleared so any failure posted later finds no callbacks to call.
      callbacks = null
    }
  }

  private fun removeCallbacks() {
    handler?.removeCallbacksAndMessages(null)
  }

  private fun executeConnectDevice(
    context: Context,
    device: JustinBluetoothDevice,
    digitalKey: DigitalKey?,
    unlockingParams: UnlockParams,
  ) {
    if (!isRunning) {
      log.debug("Executed executeConnectDevice when Running = false")
      return
    }
    log.debug("\u04ff Connecting to ${device.address}...")
    log.info("\u04ff Scanning finished, connecting...")
    val service = bleService
    // The service connection may not have completed yet, in which case code 500 is reported.
    if (service == null) {
      reportFailure(JustinException(500))
      return
    }
    // Stored so reportFailure can abort it.
    currentConnection = ConnectionFactory.connect(context, service, device).apply {
      connect(digitalKey, connectAttempts, UnlockListener(digitalKey, unlockingParams, context, device))
    }
  }

  protected fun startUnlocking(
    keyCallback: KeyCallback,
    callbacks: UnlockCallbacks,
    unlockingParams: UnlockParams,
  ) {
    bindService()
    log.debug("\u04ff Starting access point unlocking...")
    ElapsedTimer.markStart()
    // The running flag is shared through OperationStateStore per backend, so a second unlock while
    // one runs fails with 401 and leaves the first untouched.
    // The 401 goes to this call's callbacks, on the main thread, not to the running call's.
    if (isRunning) {
      // This refusal uses a new handler and this call's callbacks, leaving the running operation's
      // handler, callbacks and flag as they are.
      val failure = JustinException(401)
      log.trace(failure.getLocalizedMessage()!!)
      Handler(context.mainLooper).post { callbacks.onFailure(failure) }
      return
    }
    // Connect to the service.
    val bindIntent = Intent(context, JustinBleService::class.java)
    context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)

    this.callbacks = callbacks
    this.keyCallback = keyCallback
    // A new handler for each operation; reportFailure and reportSuccess post through it.
    handler = Handler(context.mainLooper)

    synchronized(this) {
      setRunning(true)
      // Check permissions
      preflightChecker.checkPermissions()?.let {
        // The failure is posted, so cleanup and clearing the flag happen later on the main thread;
        // return leaves the synchronized block.
        reportFailure(it)
        return
      }

      handler!!.postDelayed(
        {
          log.debug("Fired timeout of $timeoutMillis")
          reportFailure(JustinException(410))
        },
        timeoutMillis.toLong(),
      )

      // Reset here because the previous operation may have ended with it at zero.
      retriesLeft = maxRetries
      try {
        startScanning(unlockingParams)
      } catch (bleException: JustinException) {
        reportFailure(bleException)
      } catch (e: Exception) {
        // Any exception other than JustinException is reported as code 400.
        reportFailure(JustinException(400))
      }
    }
  }

  inner class UnlockListener(
    private val digitalKey: DigitalKey?,
    private val unlockParams: UnlockParams,
    private val context: Context,
    private val device: JustinBluetoothDevice,
  ) : ProcessCallback {
    override fun onFailure(ex: JustinException, key: DigitalKey?) {
      log.debug("Error startUnlocking onFailure numberOfRetries: ${maxRetries - retriesLeft}")
      // With no key there is nothing to retry with, so the failure is reported at once.
      if (key == null) {
        reportFailure(ex)
        return
      }
      retriesLeft--
      scanner = null
      if (retriesLeft > 0) {
        log.error("Retrying connection with previous device...")
        // Passing the key makes retrieveDigitalKey return it without asking keyCallback again.
        executeConnectDevice(context, device, key, unlockParams)
      } else {
        reportFailure(ex)
      }
    }

    override fun onSuccess(opResultReportData: AuditTrail) {
      log.debug("Success startUnlocking with numberOfRetries: ${maxRetries - retriesLeft}")
      reportSuccess(opResultReportData)
    }

    override fun retrieveDigitalKey(digitalKeyRetrieveParams: RetrieveParams): DigitalKey? {
      if (digitalKey != null) {
        // Loop case
        log.debug("Retrying with digital key: ${digitalKey.keyId}")
        return digitalKey
      }
      // Asking for key to SDK App
      val key = runCatching { keyCallback?.retrieve(digitalKeyRetrieveParams) }.getOrNull()

      // Processing key
      if (key == null || !key.isValid()) {
        log.trace("Provided key is not valid")
        // The failure is reported here and null tells the caller that no key is available.
        reportFailure(JustinException(402))
        return null
      }

      // The office-mode tag comes from the params passed to this listener, not from the outer
      // unlockParams field.
      DigitalKeyCodec.addOfficeModeTag(key, unlockParams.officeMode)
      return key
    }
  }
}
