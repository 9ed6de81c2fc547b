/*
 * Runs one digital-key session over Bluetooth Low Energy. start builds a fresh Stack0100Layer with
 * this object as both its callbacks and its transport, registers a broadcast receiver and enables
 * indications. Each ACTION_DATA_AVAILABLE broadcast carries hex text that goes through the stack,
 * and the stack's reply is written to the service's write characteristic. A disconnect, a missing
 * payload or any stack or write failure leads to resetStack. resetStack drops the stack,
 * unregisters the receiver, reports the result through processCallback and clears the active and
 * ready flags.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.ProcessResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

internal class StackCoordinator : BaseBleOperation, Transport, CoordinatorCallbacks {
    private var stackLayer: Stack0100Layer? = null
    private val processCallback: ProcessCallback

    private val logger = LoggerFactory.getLogger(StackCoordinator::class.java)

    constructor(context: Context, justinBleService: JustinBleService, processCallback: ProcessCallback, justinProcessStatus: ConnectionFlags) : super(context, justinBleService, justinProcessStatus) {
        this.processCallback = processCallback
    }

    override fun start(digitalKey: DigitalKey) {

        this.digitalKey = digitalKey

        setActive(true)

        // The stack must exist before the receiver is registered, since incoming data goes
        // straight to sendToStack. unregisterReceiver runs before registerReceiver, which reuses
        // any receiver object already created.
        stackLayer = Stack0100Layer(this, this)

        unregisterReceiver()

        registerReceiver()

        enableIndication()
    }

    override fun getDevice() = digitalKey

    override fun cancel() {
        super.cancel()
        // After the base cancel, a stack that is still ready is torn down, and the teardown also
        // reports the result.
        if (processStatus.isReady()) {
            resetStack()
        }
    }

    override fun transceive(data: ByteArray): Pair<TagCollection?, Boolean> {
        throw UnsupportedOperationException("This version only supports non RW keys")
    }

    /**
     * An error code set by a stack or write failure goes to onError, whatever the audit holds.
     * Otherwise needs digitalKey to hold the code-11 tag, or it throws NullPointerException. Both
     * ACCEPTED and REJECTED go to onSuccess; any other code goes to onError.
     */
    override fun sendResult() {
        errorCode?.let {
            processCallback.onError(JustinException(it))
            return
        }

        val package11 = digitalKey?.getTag(ComparableBytes(CharacteristicCodes.code11))

        val package11Data = package11!!.getRawData()
        val audit = AuditTrail(package11Data)
        val extractedAudit = audit.toAuditRecord()

        val resultCode = ProcessResult.fromValue(extractedAudit.code)

        if (resultCode != ProcessResult.Code.ACCEPTED && resultCode != ProcessResult.Code.REJECTED) {
            processCallback.onError(ErrorMapper.map(extractedAudit.code))

            return
        }

        processCallback.onSuccess(audit)
    }

    override fun setErrorCode(errorCode: Int) {
        this.errorCode = errorCode
    }

    /**
     * Stays null until a failure sets 413. Nothing in this class clears it, so it carries into
     * every later sendResult call.
     */
    private var errorCode: Int? = null

    @Suppress("TooGenericExceptionCaught")
    private fun sendToStack(data: String) {
        try {
            if (stackLayer == null) {
                throw SspException("StackCoordinator error: NO stack initialized")
            }

            if (!HexUtils2.isValidHex(data)) {
                throw SspException("StackCoordinator error: Received non-hex data!")
            }

            val response = stackLayer!!.process(
                HexUtils2.hexToBytes(data)
            )

            val bluetoothGattServices = bleService.getSupportedGattServices()

            // Exactly one GATT service is expected; none or several count as a failure.
            if (bluetoothGattServices == null || bluetoothGattServices.size != 1) {
                throw Exception("Gatt service not found")
            }
            val service = bluetoothGattServices[0]
            val characteristic = service.getCharacteristic(SERVICE_CHARACTERISTIC)

            characteristic.value = response

            if (!bleService.writeCharacteristic(characteristic)) {
                throw SspException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic")
            }
        } catch (e: SspException) {
            val message = e.localizedMessage!!
            logger.trace("Unrecoverable stack error: $message")
            setErrorCode(413)
            resetStack()
        } catch (e: Exception) {
            logger.trace("Unknown Bluetooth Low Energy error")
            setErrorCode(413)
            resetStack()
        }

    }

    /**
     * Turns on indications for INDICATE_CHARACTERISTIC on the first supported service. An empty
     * service list leaves indications off.
     */
    private fun enableIndication() {

        val bluetoothGattServices = bleService.getSupportedGattServices()

        if (bluetoothGattServices != null && bluetoothGattServices.isEmpty()) {
            return
        }

        val service = bluetoothGattServices!![0]
        val characteristic = service.getCharacteristic(INDICATE_CHARACTERISTIC)

        bleService.setCharacteristicIndication(characteristic, true)
    }

    /**
     * The stack is cleared first so no more data reaches it. The result then goes out through
     * sendResult before the active and ready flags are cleared. cancel calls this only while
     * isReady holds.
     */
    private fun resetStack() {
        stackLayer = null
        unregisterReceiver()

        sendResult()

        processStatus.setActive(false)
        processStatus.setReady(false)
    }

    /**
     * The receiver object is created once and kept. Registration with the GATT intent filter
     * happens on every call.
     */
    private fun registerReceiver() {
        if (this.receiver == null) {
            this.receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {

                    // Any broadcast that arrives while the process is not ready reports error 407
                    // and is otherwise ignored.
                    if (!processStatus.isReady()) {
                        processCallback.onError(JustinException(407))
                        return
                    }

                    if (intent.action == null) {
                        return
                    }
                    when (intent.action) {

                        "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            logger.debug("Data correctly written")
                            // The stack is kept after a completed write.
                            setActive(false)
                        }

                        "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> logger.debug("Descriptor write received")

                        "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            // A disconnect ends the session without setting an error code.
                            // sendResult then reads the audit tag, unless an earlier failure left
                            // a code.
                            resetStack()
                        }

                        "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                            logger.debug("ACTION_GATT_CONNECTED received")
                            processStatus.setActive(true)
                        }

                        "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")

                            if (data == null) {
                                // Missing data ends the stack as sendToStack's errors do.
                                logger.trace("StackCoordinator error: Received null data!")
                                setErrorCode(413)
                                resetStack()
                                return
                            }

                            logger.debug("Data received")
                            logger.debug("ACTION_DATA_AVAILABLE: " + data)

                            // The text is checked as hex inside sendToStack.
                            sendToStack(data)
                        }
                    }
                }
            }
        }

        ReceiverRegistration.registerReceiver(context, this.receiver, ProtocolFactory.createGattIntentFilter())
    }

    companion object {
        /**
         * SERVICE_CHARACTERISTIC receives the stack's replies, while INDICATE_CHARACTERISTIC is
         * the one indications are turned on for.
         */
        private val SERVICE_CHARACTERISTIC = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        private val INDICATE_CHARACTERISTIC = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
    }
}
