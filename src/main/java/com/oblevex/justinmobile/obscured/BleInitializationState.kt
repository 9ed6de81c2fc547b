/*
 * Runs the Bluetooth Low Energy start-up handshake as a state machine over the flow context.
 * Broadcast intents reach handleIntent, which checks the current state and fires triggers, and the
 * entry handlers bound in resetFlow do the GATT work. The path goes from discovered services to a
 * write to one characteristic, then a read of protocol info from another, then a version check.
 * After that a digital key is built and a version-specific protocol runs with it. Every failure
 * fires disconnect, usually after storing a JustinException on the context, and
 * handleConnectionError then finishes execution with it; initFlow must run before resetFlow, which
 * dereferences session.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.SyncExecutor
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.RetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

class BleInitializationState : MasterDeviceManager {
    constructor(context: Context, justinBleService: JustinBleService, justinBluetoothDevice: JustinBluetoothDevice) : super(
        context,
        justinBleService,
        justinBluetoothDevice
    )

    /**
     * Binds handlers to the session built by initFlow, so it fails if initFlow has not run. Both
     * disconnect and unexpectedResponse events end in handleConnectionError, and the IDLE and
     * CONNECTING hooks do nothing.
     */
    override fun resetFlow() {
        session!!.whenEnter(FlowState.IDLE) { holder: ResettableHolder ->
            ignoreIdle(holder)
        }.whenEvent(
            FlowTrigger.disconnect
        ) { holder: ResettableHolder ->
            handleConnectionError(this, holder)
        }.whenEvent(
            FlowTrigger.unexpectedResponse
        ) { holder: ResettableHolder ->
            handleConnectionError(this, holder)
        }.whenLeave(
            FlowState.CONNECTING
        ) { holder: ResettableHolder ->
            ignoreConnecting(holder)
        }.whenEnter(
            FlowState.CONNECTED_WITH_SERVICES
        ) { holder: ResettableHolder ->
            onServicesDiscovered(this, holder)
        }.whenEnter(
            FlowState.WRITE_APP_PROTOCOL
        ) { holder: ResettableHolder ->
            writeAppProtocol(this, holder)
        }.whenEnter(
            FlowState.READ_PROTOCOL_INFO
        ) { holder: ResettableHolder ->
            readProtocolInfo(this, holder)
        }.whenEnter(
            FlowState.HANDLE_PROTOCOL_VERSION
        ) { holder: ResettableHolder ->
            handleProtocolVersion(this, holder)
        }
    }

    /**
     * Runs on entering HANDLE_PROTOCOL_VERSION, after handleIntent has stored the parsed
     * ProtocolInfo in operationState.current. Each check that fails stores an error code and fires
     * disconnect: 409 when there is not exactly one service, 412 for a bad version and 402 when
     * there is no key.
     */
    private fun handleProtocolVersion(flow: BleInitializationState, holder: ResettableHolder) {
        val list: MutableList<BluetoothGattService>? = flow.bleService.discoveredServices()
        if (list == null || list.size != 1) {
            (holder as FlowContextImpl).error = JustinException(409)
            holder.trigger(FlowTrigger.disconnect)
            return
        }
        val info: ProtocolInfo? = operationState.current
        logger3.debug("Handle protocol version. Device version: " + info?.version)
        flow.unregisterReceiver()
        val currentInfo: ProtocolInfo? = operationState.current
        val sequence: CharSequence? = currentInfo?.version
        // A null, empty or unsupported version is rejected, and the short-circuit keeps the
        // non-null assertion from ever seeing null.
        if (sequence == null || sequence.length == 0 || !ProtocolFactory.isSupportedVersion(
                operationState.current!!.version
            )
        ) {
            logger3.debug("Error managing received version")
            val versionError: JustinException = JustinException(412)
            (holder as FlowContextImpl).error = versionError
            logger3.error(versionError.message.toString())
            holder.trigger(FlowTrigger.disconnect)
            return
        }
        logger3.debug("Finished Bluetooth Low Energy initialization")
        val protocolInfo: ProtocolInfo? = operationState.current
        var builtKey: DigitalKey? = null
        // The key is requested with the installation and unit IDs from the device; if deviceIds is
        // null, both IDs are passed as null.
        if (protocolInfo != null) {
            val deviceIds: DeviceIds? = protocolInfo.deviceIds
            builtKey =
                flow.internalCallback.buildKey(RetrieveParams(deviceIds?.installationId, deviceIds?.unitId))
        }
        flow.digitalKey = builtKey
        flow.digitalKey ?: run {
            logger3.debug("Got null digital key")
            val keyError = JustinException(402)
            (holder as FlowContextImpl).error = keyError
            holder.trigger(FlowTrigger.disconnect)
            return
        }
        // When no protocol exists for the version, disconnect fires without an error being stored
        // here.
        flow.activeProcess =
            ProtocolFactory.createProtocol(operationState.current!!.version, flow.context, flow.bleService, flow.internalCallback, flow.processStatus)
        if (flow.activeProcess == null) {
            holder.trigger(FlowTrigger.disconnect)
            return
        }
        val protocol: BaseBleOperation? = flow.activeProcess
        val currentKey: DigitalKey? = flow.digitalKey
        val nullableArg: DigitalKey = currentKey!!
        // From here on, the created protocol drives the exchange with the non-null key checked
        // above.
        protocol!!.execute(nullableArg)
    }

    private fun ignoreIdle(holder: ResettableHolder) {}

    /**
     * Reached on disconnect or unexpectedResponse. It reads the error stored on operationState,
     * and the digital key goes along only for 409, or for 406 while the active process reports
     * itself active. Example: a GATT drop during a running protocol stores 406, so if isActive()
     * is true the key is passed, otherwise null. When no error is stored, execution ends with 400.
     */
    private fun handleConnectionError(flow: BleInitializationState, holder: ResettableHolder) {
        val error = (flow.operationState as FlowContextImpl).error
        if (error != null) {
            val startProcess: Boolean = when (error.errorCode) {
                409 -> true
                406 -> {
                    flow.activeProcess?.isActive() == true
                }

                else -> false
            }

            finishExecution(error, true, if (startProcess) flow.digitalKey else null)
            return
        }
        finishExecution(JustinException(400), true)
    }

    private fun ignoreConnecting(holder: ResettableHolder) {}

    /**
     * Moves straight on to WRITE_APP_PROTOCOL, so the write starts as soon as services are known.
     */
    private fun onServicesDiscovered(flow: BleInitializationState, holder: ResettableHolder) {
        flow.logger3.debug("onServicesDiscovered")
        holder.trigger(FlowTrigger.writeAppProtocol)
    }

    /**
     * Writes a single TLV field, tag 0 with the one byte 1, to the …0003 characteristic of the
     * only discovered service. A successful write only starts the GATT operation; the flow
     * advances when ACTION_DATA_WRITE_FINISHED arrives in handleIntent. No error code is stored on
     * failure.
     */
    private fun writeAppProtocol(flow: BleInitializationState, holder: ResettableHolder) {
        val list: MutableList<BluetoothGattService>? = flow.bleService.discoveredServices()
        if (list != null && list.size == 1) {
            val gattService: BluetoothGattService? = list[0]
            val bluetoothGattCharacteristic: BluetoothGattCharacteristic =
                gattService!!.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
            bluetoothGattCharacteristic!!.value = fromByteList(listOf(TlvField(0L, byteArrayOf(1))))
            if (!flow.bleService.writeCharacteristic(bluetoothGattCharacteristic)) {
                logger3.debug("Write failed, calling disconnect")
                holder.trigger(FlowTrigger.disconnect)
                return
            }
            logger3.debug("SBAPS successfully activated: JustIN Mobile")
            return
        }
        holder.trigger(FlowTrigger.disconnect)
    }

    /**
     * Starts reading the …0002 characteristic of the only service, and the value comes back later
     * as ACTION_DATA_AVAILABLE. A missing service or characteristic stores 409 before
     * disconnecting.
     */
    private fun readProtocolInfo(flow: BleInitializationState, holder: ResettableHolder) {
        val list: MutableList<BluetoothGattService>? = flow.bleService.discoveredServices()
        if (list == null || list.size != 1) {
            (holder as FlowContextImpl).error = JustinException(409)
            holder.trigger(FlowTrigger.disconnect)
            return
        }
        val bluetoothGattCharacteristic: BluetoothGattCharacteristic =
            list[0]!!.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                ?: run {
                    (holder as FlowContextImpl).error = JustinException(409)
                    holder.trigger(FlowTrigger.disconnect)
                    return
                }
        if (!flow.bleService.readCharacteristic(bluetoothGattCharacteristic)) {
            logger3.debug("Read failed, calling disconnect")
            holder.trigger(FlowTrigger.disconnect)
            return
        }
        logger3.debug("Version info successfully read")
    }

    /**
     * Branches on the action's hash code and then compares the full string, so two actions sharing
     * a hash cannot be confused. Most branches also check the current state, so broadcasts that
     * arrive out of order are ignored.
     */
    override fun handleIntent(intent: Intent) {
        val action: String = intent.action ?: return
        when (action.hashCode()) {
            -572557604 -> {
                // A write completion counts only while waiting in WRITE_APP_PROTOCOL.
                if (action == "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" && operationState.currentState() == FlowState.WRITE_APP_PROTOCOL) {
                    operationState.trigger(FlowTrigger.readProtocolInfo)
                }
            }
            228942463 -> {
                if (action == "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE") {
                    val stringExtra: String? = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                    logger3.debug("Received data: " + (stringExtra ?: "nulls"))
                    if (operationState.currentState() == FlowState.READ_PROTOCOL_INFO) {
                        // A null payload, or one shorter than six characters, fires
                        // unexpectedResponse, which goes back to IDLE through
                        // handleConnectionError.
                        if (stringExtra != null && stringExtra.length >= 6) {
                            val result: Result<ProtocolInfo> = runCatching {
                                ProtocolInfo(
                                    stringExtra!!, BleVersion.VERSION_BLE_2
                                )
                            }
                            // After a parse failure, getOrNull gives null, so the code below
                            // stores nothing and returns.
                            if (result.isFailure) {
                                operationState.trigger(FlowTrigger.unexpectedResponse)
                            }
                            val info: ProtocolInfo? = result.getOrNull()
                            if (info != null) {
                                operationState.current = info
                                // Only version code "01" advances. Any other parsed code is still
                                // stored, but no trigger fires, so the flow stays in
                                // READ_PROTOCOL_INFO.
                                if (info.versionCode.compareTo("01") == 0) {
                                    operationState.trigger(FlowTrigger.receivedProtocolInfo)
                                    return
                                }
                                return
                            }
                            return
                        }
                        operationState.trigger(FlowTrigger.unexpectedResponse)
                    }
                }
            }
            -320321675 -> {
                if (action == "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED") {
                    // The connected flag is cleared in every state, but only a flow outside IDLE
                    // records 406 and disconnects.
                    processStatus.setConnected(false)
                    if (operationState.currentState() != FlowState.IDLE) {
                        logger3.debug("ACTION_GATT_DISCONNECTED received")
                        (operationState as FlowContextImpl).error = JustinException(406)
                        operationState.trigger(FlowTrigger.disconnect)
                    }
                }
            }
            -1671593393 -> {
                if (action == "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED") {
                    // Services move the flow forward only during a run and after the
                    // ACTION_GATT_CONNECTED branch has set the connected flag; otherwise the event
                    // is only logged.
                    if (processStatus.isRunning() && processStatus.isConnected()) {
                        logger3.info("\u04ff Connected with services, elapsed: " + ElapsedTimer.elapsedSeconds.toString() + " sec")
                        logger3.debug("Triggering connectedWithServices when: " + operationState.currentState().stateName)
                        operationState.trigger(FlowTrigger.connectedWithServices)
                        return
                    }
                    logger3.error("Triggered connectedWithServices when running: " + processStatus.isRunning() + " and connected: " + processStatus.isConnected())
                }
            }
            -915379217 -> {
                if (action == "com.oblevex.bluetooth.ACTION_GATT_CONNECTED") {
                    processStatus.setConnected(true)
                }
            }
        }
    }

    /**
     * Builds the machine once, and later calls return early. Each transit lists the triggers
     * allowed out of the state just reached. CONNECTED_WITH_SERVICES accepts only
     * writeAppProtocol, and unexpectedResponse is defined only out of READ_PROTOCOL_INFO, so other
     * triggers there have no transition. SyncExecutor runs handlers synchronously inside the
     * trigger call.
     */
    override fun initFlow() {
        if (session != null) {
            return
        }
        // IDLE -> CONNECTED_WITH_SERVICES -> WRITE_APP_PROTOCOL -> READ_PROTOCOL_INFO -> HANDLE_PROTOCOL_VERSION; disconnect leads back to IDLE
        session =
            FlowBuilder.from<ResettableHolder>(FlowState.IDLE)
                .transit<ResettableHolder>(
                    FlowBuilder.on(
                        FlowTrigger.connectedWithServices
                    ).to(
                        FlowState.CONNECTED_WITH_SERVICES
                    ).transit(
                        FlowBuilder.on(
                            FlowTrigger.writeAppProtocol
                        ).to(
                            FlowState.WRITE_APP_PROTOCOL
                        ).transit(
                            FlowBuilder.on(
                                FlowTrigger.readProtocolInfo
                            ).to(
                                FlowState.READ_PROTOCOL_INFO
                            ).transit(
                                FlowBuilder.on(
                                    FlowTrigger.receivedProtocolInfo
                                ).to(
                                    FlowState.HANDLE_PROTOCOL_VERSION
                                ).transit(
                                    FlowBuilder.on(
                                        FlowTrigger.disconnect
                                    ).to(
                                        FlowState.IDLE
                                    )
                                ),
                                FlowBuilder.on(
                                    FlowTrigger.disconnect
                                ).to(
                                    FlowState.IDLE
                                ),
                                FlowBuilder.on(
                                    FlowTrigger.unexpectedResponse
                                ).to(
                                    FlowState.IDLE
                                )
                            ),
                            FlowBuilder.on(
                                FlowTrigger.disconnect
                            ).to(
                                FlowState.IDLE
                            )
                        )

                    )
                )
                .executor(SyncExecutor())
    }

    private val logger3 = LoggerFactory.getLogger(BleInitializationState::class.java)
}
