/*
 * Runs a digital key exchange over BLE as an EasyFlow state machine driven by GATT broadcasts.
 * start registers the receiver, resets the shared SessionTransaction and fires enableIndication.
 * Entering a state makes one GATT request, and the receiver turns each matching broadcast into the
 * next trigger. The transaction carries the state, the nonce from the IDD-and-AT reply and the
 * AuditTrail built from the final reply, which processOk hands to the callback. A disconnect or
 * unexpected reply goes through resetSession to abortWithError.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import au.com.ds.ef.EasyFlow
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.SyncExecutor
import com.oblevex.justinmobile.obscured.AesCrypto.CipherMode
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.ProcessResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.ArrayList
import java.util.UUID

class DigitalKeySession(
    context: Context,
    justinBleService: JustinBleService,
    processCallback: ProcessCallback,
    justinProcessStatus: ConnectionFlags
) : BaseBleOperation(context, justinBleService, justinProcessStatus) {
    private val logger = LoggerFactory.getLogger(DigitalKeySession::class.java)

    private val processCallback: ProcessCallback
    private var stateMachine: EasyFlow<SessionTransaction>? = null
    /**
     * start passes this object to the state machine as the flow context. The receiver,
     * abortWithError and processOk test and change its state directly.
     */
    private var transaction: SessionTransaction

    /**
     * digitalKey is cleared only after abortWithError, so the error callback can still receive the
     * key.
     */
    private fun resetSession(sessionTransaction: SessionTransaction) {
        abortWithError()
        digitalKey = null
    }

    private fun attachCallbacks() {
        stateMachine
            ?.whenEnter<SessionTransaction>(
                FlowState.ENABLE_INDICATION
            ) { flowContext ->
                val sessionTransaction = flowContext as SessionTransaction?
                logger.debug(String.format("CALLBACK RANDOM NONCE READ: %s", sessionTransaction?.nonce))

                // Exactly one GATT service must be present. Otherwise the flow is disconnected,
                // which leads to resetSession.
                val services = bleService.services
                if (services == null || services.size != 1) {
                    logger.debug("GATT services not found, disconnecting...")
                    sessionTransaction?.fire(FlowTrigger.disconnect)
                    return@whenEnter
                }

                val gattService = services[0]

                val characteristic =
                    gattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                // Success only means the request was issued. The flow moves on when the receiver
                // sees ACTION_GATT_WROTE_DESCRIPTOR and fires writeIddAndAt.
                val enabled = bleService.enableIndications(characteristic, true)
                if (!enabled) {
                    logger.debug("Impossible to enable indications, disconnecting...")
                    sessionTransaction?.fire(FlowTrigger.disconnect)
                } else {
                    logger.debug("INDICATION SUCCESSFULLY ENABLED")
                }
            }
            ?.whenEnter<SessionTransaction>(
                FlowState.WRITE_IDD_AND_AT
            ) { flowContext ->
                val sessionTransaction = flowContext as SessionTransaction?
                val services = bleService.services

                // The TagKeys bytes are wrapped in ComparableBytes to look up the tag in
                // digitalKey. A missing key or tag disconnects the flow.
                val key = ComparableBytes(TagKeys.iddAndAt())
                val ccfTag = digitalKey?.getTag(key)
                if (services == null || services.size != 1 || ccfTag == null) {
                    sessionTransaction?.fire(FlowTrigger.disconnect)
                    return@whenEnter
                }

                val gattService = services[0]
                val characteristic =
                    gattService.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))

                // A one-byte prefix goes before the tag's raw data. The reply arrives as
                // ACTION_DATA_AVAILABLE and is checked by the receiver while the state is
                // WRITE_IDD_AND_AT.
                val valueToWrite = prependByte("02".toByte(), ccfTag.rawData)
                characteristic.setValue(valueToWrite)
                val write = bleService.writeCharacteristic(characteristic)
                if (!write && sessionTransaction != null) {
                    sessionTransaction.fire(FlowTrigger.disconnect)
                }

                logger.debug("WROTE IDD AND AT: " + sessionTransaction?.state?.address)
            }
            ?.whenEnter<SessionTransaction>(
                FlowState.READ_RANDOM_NONCE
            ) { sessionTransaction -> writeRandomSigned(sessionTransaction) }
            ?.whenEnter<SessionTransaction>(
                FlowState.WRITE_SIGNED_RANDOM
            ) { flowContext ->
                val sessionTransaction = flowContext as SessionTransaction?
                logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")

                val services = bleService.services
                // The nonce stored by the receiver from the IDD-and-AT reply is required here.
                // Without it the flow disconnects.
                if (services == null || services.size != 1 || sessionTransaction?.nonce == null) {
                    sessionTransaction?.fire(FlowTrigger.disconnect)
                    return@whenEnter
                }

                val gattService = services[0]
                val characteristic =
                    gattService.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))

                val key = ComparableBytes(TagKeys.signedRandom())
                val ccfTag = digitalKey?.getTag(key)

                // If the signed-random tag is missing, nothing is written and no trigger fires, so
                // the flow stays in WRITE_SIGNED_RANDOM.
                if (ccfTag != null) {
                    // Encrypt the tag value together with the received nonce (AES-CBC)
                    val valueToEncrypt = ccfTag.rawData
                    val rawValue = HexUtils2.hexToBytes(sessionTransaction.nonce!!)

                    val encryptedValue = AesCrypto.encrypt(rawValue, valueToEncrypt, AesCrypto.defaultIv, CipherMode.CBC)
                    // The encrypted value gets its own prefix byte. The reply starting with 05 is
                    // handled in the receiver's WRITE_SIGNED_RANDOM branch.
                    val valueToWrite = prependByte("04".toByte(), encryptedValue)

                    characteristic.setValue(valueToWrite)
                    val write = bleService.writeCharacteristic(characteristic)
                    if (!write) {
                        sessionTransaction.fire(FlowTrigger.disconnect)
                    }

                    logger.debug("ENCRYPTED RANDOM WROTE")
                }
            }
            ?.whenEnter<SessionTransaction>(
                FlowState.PROCESS_OK
            ) { sessionTransaction -> processOk(sessionTransaction) }
            ?.whenEvent<SessionTransaction>(
                FlowTrigger.disconnect
            ) { sessionTransaction -> resetSession(sessionTransaction) }
            ?.whenEvent<SessionTransaction>(
                FlowTrigger.unexpectedResponse
            ) { sessionTransaction -> resetSession(sessionTransaction) }
    }

    /**
     * Does nothing once the transaction is IDLE. Because of this, repeated disconnect or
     * unexpected-response events, or a GATT disconnect after processOk or cancel, report error 406
     * at most once per run.
     */
    private fun abortWithError() {
        val state = transaction.state
        if (state != FlowState.IDLE) {
            transaction.setState(FlowState.IDLE)
            unregisterReceiver()
            processCallback.onError(JustinException(406), if (isActive()) digitalKey else null)
        }
    }

    private fun buildStateMachine() {
        if (stateMachine != null) return

        // From IDLE only enableIndication is accepted. Every later state accepts disconnect back
        // to IDLE, and unexpectedResponse is accepted only in WRITE_IDD_AND_AT and
        // WRITE_SIGNED_RANDOM. The success path is IDLE, ENABLE_INDICATION, WRITE_IDD_AND_AT,
        // WRITE_SIGNED_RANDOM, PROCESS_OK.
        stateMachine = FlowBuilder.from<SessionTransaction>(FlowState.IDLE)
            .transit<SessionTransaction>(
                FlowBuilder.on(FlowTrigger.enableIndication)
                    .to(FlowState.ENABLE_INDICATION)
                    .transit(
                        FlowBuilder.on(FlowTrigger.writeIddAndAt)
                            .to(FlowState.WRITE_IDD_AND_AT)
                            .transit(
                                FlowBuilder.on(FlowTrigger.writeIddAndAtAck)
                                    .to(FlowState.WRITE_SIGNED_RANDOM)
                                    .transit(
                                        FlowBuilder.on(FlowTrigger.writeRandomSignedAck)
                                            .to(FlowState.PROCESS_OK)
                                            .transit(
                                                FlowBuilder.on(FlowTrigger.disconnect).to(FlowState.IDLE)
                                            ),
                                        FlowBuilder.on(FlowTrigger.unexpectedResponse).to(FlowState.IDLE),
                                        FlowBuilder.on(FlowTrigger.disconnect).to(FlowState.IDLE)
                                    ),
                                FlowBuilder.on(FlowTrigger.unexpectedResponse).to(FlowState.IDLE),
                                FlowBuilder.on(FlowTrigger.disconnect).to(FlowState.IDLE)
                            ),
                        FlowBuilder.on(FlowTrigger.disconnect).to(FlowState.IDLE)
                    )
            )
            .executor(SyncExecutor())
    }

    /**
     * The receiver object is created once and reused, but it is registered on every call. start
     * unregisters it first.
     */
    private fun registerReceiver() {
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // While processStatus is not ready, every broadcast gets error 407 and is
                    // otherwise ignored.
                    if (!processStatus.isReady) {
                        processCallback.onError(JustinException(407))
                        return
                    }

                    when (intent.action) {
                        "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            setActive(false)
                            logger.debug("ACTION_DATA_WRITE_FINISHED")
                        }

                        "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            processStatus.setConnected(false)
                            setActive(false)
                            // This runs after setActive(false), and abortWithError passes
                            // digitalKey only when isActive() returns true.
                            abortWithError()
                        }

                        "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                            processStatus.setConnected(true)
                        }

                        "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
                            logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                            // The written descriptor follows the indication request from
                            // ENABLE_INDICATION and moves the flow to WRITE_IDD_AND_AT.
                            transaction.fire(FlowTrigger.writeIddAndAt)
                        }

                        "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                            logger.debug("ACTION_DATA_AVAILABLE: " + data + " when " + transaction.state)
                            if (transaction.state == FlowState.WRITE_IDD_AND_AT) {
                                // A valid reply is 34 hex characters: the 03 prefix plus a
                                // 32-character nonce, which is 16 bytes. Anything else, including
                                // a null extra, fires unexpectedResponse.
                                if (data == null || data.length != 34 || data.substring(0, 2) != "03") {
                                    transaction.fire(FlowTrigger.unexpectedResponse)
                                } else {
                                    val nonce = data.substring(2)
                                    transaction.setNonce(nonce)
                                    transaction.fire(FlowTrigger.writeIddAndAtAck)
                                }
                            } else if (transaction.state == FlowState.WRITE_SIGNED_RANDOM) {
                                // The nonce is read and cleared before validation. A reply ignored
                                // below therefore still uses it up, fires no trigger and leaves
                                // the flow in WRITE_SIGNED_RANDOM.
                                val nonce = transaction.nonce
                                transaction.setNonce(null)

                                if (data == null || data.length == 0 || data.length < 4) {
                                    return
                                } else if (data.substring(0, 2) != "05") {
                                    return
                                }

                                // Characters 2 and 3 hold the result code. A non-hex pair ends
                                // handling without a trigger.
                                val byteNotCode = data.substring(2, 4)

                                var codeByte: Byte? = null
                                if (HexUtils2.isValidHex(byteNotCode)) codeByte =
                                    HexUtils2.hexToByte(byteNotCode)
                                if (codeByte == null) {
                                    return
                                }

                                var auditValue: ByteArray? = null
                                val payload: MutableList<TlvField> = ArrayList()
                                try {
                                    if (data.length >= 6) {
                                        val value = data.substring(4)
                                        val fields = toByteList(HexUtils2.hexToBytes(value))
                                        for (field in fields) {
                                            // Only a tag 1 field of length 16 is kept. It is
                                            // paired with a tag 2 field built from the first 26
                                            // hex characters of the nonce, and AuditEncoder
                                            // encodes the pair.
                                            if (field.tag == 1L && nonce != null
                                                && nonce.length >= 26
                                                && field.length == 16
                                            ) {
                                                val auditId = nonce.substring(0, 26)
                                                val readerId = HexUtils2.hexToBytes(auditId)
                                                payload.add(field)
                                                payload.add(TlvField(2L, readerId))
                                                auditValue = AuditEncoder().encode(payload)
                                            }
                                        }
                                    }
                                } catch (ex: Exception) {
                                    logger.trace("Error parsing audits: " + ex.localizedMessage)
                                }
                                // Example: data 0501 with no audit fields gives a one-byte array
                                // holding the code. AuditTrail stores this as [code, 0] with no
                                // data blocks.
                                val full = if (auditValue == null) byteArrayOf(codeByte) else prependByte(
                                    codeByte, auditValue
                                )
                                transaction.setAuditTrail(AuditTrail(full))

                                transaction.fire(FlowTrigger.writeRandomSignedAck)
                            }
                        }
                    }
                }
            }
        }

        ReceiverRegistration.registerReceiver(context, receiver, ProtocolFactory.createGattIntentFilter())
    }

    /**
     * The audit trail is reported only when its result code maps to ACCEPTED or REJECTED. A
     * missing trail or any other code goes to onError through ErrorMapper, which receives null
     * when there is no trail.
     */
    private fun processOk(sessionTransaction: SessionTransaction) {
        logger.debug("ENTER PROCESS_OK")

        val auditTrail = sessionTransaction.getAuditTrail()
        val auditResult = (if (auditTrail != null) ProcessResult.fromValue(
            auditTrail.toAuditRecord().resultCode
        ) ?: ProcessResult.Code.UNKNOWN_RESULT else ProcessResult.Code.UNKNOWN_RESULT)

        // The !! holds because a null trail yields UNKNOWN_RESULT, which never takes this branch.
        if (auditResult == ProcessResult.Code.ACCEPTED || auditResult == ProcessResult.Code.REJECTED) processCallback.onAuditTrail(
            sessionTransaction.getAuditTrail()!!
        ) else {
            processCallback.onError(ErrorMapper.fromResultCode(sessionTransaction.getAuditTrail()?.toAuditRecord()?.resultCode))
        }

        // Teardown follows the callback. Setting IDLE makes a later GATT disconnect skip the error
        // report in abortWithError, and setReady(false) means processStatus must be ready again
        // before the receiver handles broadcasts.
        unregisterReceiver()
        processStatus.setReady(false)
        transaction.setState(FlowState.IDLE)
        digitalKey = null
    }

    private fun writeRandomSigned(sessionTransaction: SessionTransaction) {
        sessionTransaction.enqueue(FlowTrigger.writeRandomSigned)
    }

    /**************************************************************************
     * Public operations
     *  */
    override fun start(digitalKey: DigitalKey) {
        // The key is stored before the flow starts because the WRITE_IDD_AND_AT and
        // WRITE_SIGNED_RANDOM callbacks read it.
        this.digitalKey = digitalKey

        setActive(true)

        unregisterReceiver()

        // Register a broadcast receiver for Gatt events during the digital key process
        registerReceiver()

        // Clears data from a previous run and sets IDLE, where enableIndication is the only
        // accepted trigger.
        transaction.reset()
        transaction.setState(FlowState.IDLE)

        // Start the process
        stateMachine?.start(true, transaction)
        // Entering ENABLE_INDICATION requests indications. Every later step is driven by
        // broadcasts to the receiver.
        transaction.fire(FlowTrigger.enableIndication)
    }

    /**
     * Setting IDLE after the base cancel makes later disconnect or unexpected-response events skip
     * the error report in abortWithError.
     */
    override fun cancel() {
        super.cancel()
        transaction.setState(FlowState.IDLE)
    }

    /**
     * buildStateMachine must run before attachCallbacks, because the callbacks are attached
     * through stateMachine with safe calls and would be skipped while it is null.
     */
    init {
        this.processCallback = processCallback

        buildStateMachine()
        attachCallbacks()

        transaction = SessionTransaction()
    }
}
