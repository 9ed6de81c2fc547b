/*
 * Drives a Bluetooth LE connection through an EasyFlow state machine, from discovered GATT
 * services to a started key protocol. initFlow builds the transitions IDLE,
 * CONNECTED_WITH_SERVICES, READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION, with disconnect leading
 * back to IDLE from each non-idle state. resetFlow then attaches the state handlers, so initFlow
 * must run first. handleIntent turns GATT broadcast actions into triggers on operationState:
 * discovered services start the chain, and the version read is parsed from a later data broadcast.
 * Each failure records a JustinException code on the context and fires disconnect, which
 * handleDisconnect reports through finishExecution.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import au.com.ds.ef.EasyFlow
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.SyncExecutor
import au.com.ds.ef.call.ContextHandler
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.RetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

internal class BleConnectionFlow(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: JustinBluetoothDevice,
) : MasterDeviceManager(context, justinBleService, justinBluetoothDevice) {
    private val logger = LoggerFactory.getLogger(BleConnectionFlow::class.java)

    /**
     * Callbacks take the flow as a parameter instead of capturing it, so resetFlow passes this
     * explicitly.
     */
    private companion object {
        // ------------------------------------------------ Callbacks ------------------------------------------------ //

        fun noOpIdle(
            @Suppress("UNUSED_PARAMETER") holder: ResettableHolder
        ) { /* Do nothing */ }

        // Runs on every disconnect event. With no error recorded it ends with code 400 and no key.
        // Otherwise it ends with the recorded error, and passes the digital key only when the code
        // marks the key as already released.
        fun handleDisconnect(
            flow: BleConnectionFlow,
            @Suppress("UNUSED_PARAMETER") flowContext: StatefulContext
        ) {
            var alreadyReleased = false
            flow.operationState.error?.let { reason ->
                when (reason.code) {
                    // 409 always counts as released.
                    409 -> {
                        alreadyReleased = true
                    }
                    // 406 is set when GATT disconnects mid-flow. It counts as released only if the
                    // active protocol has already sent the key, and stays false when there is no
                    // active process.
                    406 -> {
                        flow.activeProcess?.apply {
                            alreadyReleased = isKeySent()
                        }
                    }
                    else -> {
                        // NOP
                    }
                }

                // The third argument is the key, or null when it was not released. The true flag
                // is passed both here and in the 400 fallback.
                flow.finishExecution(
                    reason,
                    true,
                    if (alreadyReleased) flow.digitalKey else null
                )
            } ?: flow.finishExecution(JustinException(400), true)
        }

        fun noOpConnecting(
            @Suppress("UNUSED_PARAMETER") holder: ResettableHolder
        ) { /* Do nothing */ }

        // Entering CONNECTED_WITH_SERVICES fires readProtocolInfo at once, so the flow passes
        // straight on to READ_PROTOCOL_INFO.
        fun handleConnectedWithServices(
            flow: BleConnectionFlow,
            holder: ResettableHolder
        ) {
            flow.logger.debug("CONNECTED AND GOT SERVICES")
            holder.safeTrigger(FlowTrigger.readProtocolInfo)
        }
        // ---------------------------------------------------------------------------------------- //
    }

    /**
     * Registers handlers on the existing session, and session!! throws if initFlow has not built
     * it. The handlers for entering IDLE and leaving CONNECTING do nothing.
     */
    override fun resetFlow() {
        // @formatter:off
        val callback = { flowContext: StatefulContext -> handleDisconnect(this, flowContext) }
        session!!
            .whenEnter<StatefulContext>(FlowState.IDLE, { flowContext -> noOpIdle(flowContext as ResettableHolder) })
            .whenEvent(FlowTrigger.disconnect, callback)
            .whenLeave<StatefulContext>(
                FlowState.CONNECTING,
                { flowContext -> noOpConnecting(flowContext as ResettableHolder) }
            )
            .whenEnter<StatefulContext>(FlowState.CONNECTED_WITH_SERVICES, { flowContext ->
                    handleConnectedWithServices(
                        this,
                        flowContext as ResettableHolder
                    )
            })
            .whenEnter(FlowState.READ_PROTOCOL_INFO, object : ContextHandler<StatefulContext> {
                // Starts the version read. A successful read request returns early. The reply is
                // not handled here: it arrives as ACTION_DATA_AVAILABLE, which handleIntent parses
                // while the state is still READ_PROTOCOL_INFO.
                override fun call(flowContext: StatefulContext) {
                    val holder = flowContext as ResettableHolder
                    logger.debug("READ_PROTOCOL_INFO")
                    // Take the only service and read its version characteristic
                    bleService.getGattServices()?.let { services ->
                        if (services.size == 1) {
                            // Only the single-service case is read; zero or several services, or
                            // no version characteristic, fall through to the 409 error below.
                            val versionCharacteristic: BluetoothGattCharacteristic =
                                services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                                    ?: return@let
                            val readSuccess =
                                bleService.readCharacteristic(
                                    versionCharacteristic
                                )
                            // A refused read fires disconnect without setting an error, so
                            // handleDisconnect falls back to 400 unless the context already holds
                            // one.
                            if (!readSuccess) {
                                holder.trigger(FlowTrigger.disconnect)
                                // These returns leave call, which skips the 409 path below.
                                return
                            } else {
                                logger.debug("VERSION INFO SUCCESSFULLY READ")
                                return
                            }
                        }
                    }
                    // Reached when there are no services, more or fewer than one service, or no
                    // version characteristic.
                    logger.debug("NO_SERVICES_FOUND_ERROR")
                    holder.error =
                        JustinException(409)
                    holder.trigger(FlowTrigger.disconnect)
                }
            })
            .whenEnter(FlowState.HANDLE_PROTOCOL_VERSION, object : ContextHandler<StatefulContext> {
                // Checks the received version, fetches the digital key for the device and starts
                // the matching protocol. Each failure sets an error code and disconnects.
                override fun call(flowContext: StatefulContext) {
                    val holder = flowContext as ResettableHolder
                    logger.debug("HANDLE_PROTOCOL_VERSION")
                    logger.debug("Device version: " + operationState.protocolInfo?.version)
                    // Received service version info, stop listening
                    this@BleConnectionFlow.unregisterReceiver()

                    // Checking version
                    val version: String? = operationState.protocolInfo?.version
                    // Null, empty or unsupported versions end with 412. The second check only runs
                    // for a non-empty version, which means protocolInfo is non-null there.
                    if (version.isNullOrEmpty() || !ProtocolFactory.isSupportedVersion(
                            operationState.protocolInfo!!.version
                        )
                    ) {
                        logger.debug("Error managing received version")
                        holder.error =
                            JustinException(412)
                        logger.error(holder.error!!.message!!)
                        holder.trigger(FlowTrigger.disconnect)
                        return
                    } else {
                        // The key is looked up by the installation and unit IDs parsed from the
                        // protocol info, and either ID may be null. A null protocolInfo or lookup
                        // result gives a null key.
                        digitalKey =
                            this@BleConnectionFlow.operationState.protocolInfo?.let { info: ProtocolInfo ->
                                this@BleConnectionFlow.internalCallback.getDigitalKey(
                                    RetrieveParams(
                                        info.deviceIds?.installationId,
                                        info.deviceIds?.unitId
                                    )
                                )
                            }

                        // With a key, a protocol is built for the version and bound to
                        // processStatus. With no key, the flow ends with 402.
                        digitalKey?.let { digitalKey ->
                            activeProcess =
                                ProtocolFactory.createProtocol(
                                    operationState.protocolInfo?.version!!,
                                    this@BleConnectionFlow.context,
                                    bleService,
                                    this@BleConnectionFlow.internalCallback,
                                    processStatus
                                )
                            // A null protocol triggers a disconnect and stops before the start
                            // call below.
                            if (activeProcess == null) {
                                // No error code is set for a missing protocol, so handleDisconnect
                                // reports whatever the context already holds, or 400.
                                holder.trigger(
                                    FlowTrigger.disconnect
                                )
                                return
                            }
                            // The protocol takes over from here, and this flow stays in
                            // HANDLE_PROTOCOL_VERSION until a disconnect.
                            activeProcess!!.start(digitalKey)
                        } ?: run {
                            logger.debug("Got null digital key")
                            holder.error =
                                JustinException(402)
                            holder.trigger(FlowTrigger.disconnect)
                        }

                        return
                    }
                }
            })
        // @formatter:on
    }

    /**
     * Builds the session only once. A later call keeps the existing machine and its handlers.
     */
    override fun initFlow() {
        session?.let {
            return
        }

        // The nested transit calls declare which triggers each state accepts. IDLE accepts only
        // connectedWithServices. Each later state accepts the next step or disconnect, and
        // HANDLE_PROTOCOL_VERSION accepts only disconnect. SyncExecutor runs the handlers on the
        // thread that fires the trigger.
        val sTransition: EasyFlow<ResettableHolder> =
            FlowBuilder.from<ResettableHolder>(FlowState.IDLE)

        // @formatter:off
            .transit<ResettableHolder>(
                FlowBuilder.on(FlowTrigger.connectedWithServices).to( // Begin of state transitions
                    FlowState.CONNECTED_WITH_SERVICES
                ).transit(
                    FlowBuilder.on(FlowTrigger.readProtocolInfo).to(
                        FlowState.READ_PROTOCOL_INFO
                    ).transit(
                        FlowBuilder.on(FlowTrigger.receivedProtocolInfo).to(
                            FlowState.HANDLE_PROTOCOL_VERSION
                        ).transit(
                            FlowBuilder.on(FlowTrigger.disconnect).to(FlowState.IDLE)
                        ),
                        FlowBuilder.on(FlowTrigger.disconnect).to(
                            FlowState.IDLE
                        )
                    ),
                    FlowBuilder.on(FlowTrigger.disconnect).to(FlowState.IDLE)
                )
            )
            // End of state transitions
            .executor(SyncExecutor())

        // @formatter:on //
        session = sTransition
    }

    /**
     * Maps GATT broadcast actions onto the flow; unknown actions are ignored.
     */
    override fun handleIntent(intent: Intent) {
        val action = intent.action
        logger.debug("Action: $action State: ${operationState.state}")
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> processStatus.active = true

            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Discovered services start the flow only when processStatus is both ready and
                // active. Active is set by the connected broadcast, so services reported before it
                // are logged and dropped.
                if (processStatus.ready && processStatus.active) {
                    logger.debug("Triggering connectedWithServices when: ${operationState.state.label}")
                    operationState.trigger(FlowTrigger.connectedWithServices)
                } else {
                    logger.error(
                        String.format(
                            "Triggered connectedWithServices when running: %s and " +
                                    "connected: %s",
                            processStatus.ready, processStatus.active
                        )
                    )
                }
            }
            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {

                // Marks the link inactive in every state, but fires disconnect only outside IDLE,
                // which has no disconnect transition. The 406 code lets handleDisconnect ask the
                // protocol whether the key was already sent.
                processStatus.active = false
                if (FlowState.IDLE != operationState.state) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    (operationState as FlowContextImpl).error =
                        JustinException(406)
                    operationState.trigger(FlowTrigger.disconnect)
                }
            }
            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug(
                    "Received data: " + data + " " +
                            BleConnectionFlow::class.java.name
                )
                // Data is read as protocol info only in READ_PROTOCOL_INFO. At any other time it
                // is only logged.
                if (FlowState.READ_PROTOCOL_INFO == operationState.state) {
                    // The version reply must be exactly 6 characters. Anything else, or a missing
                    // extra, disconnects without an error code, which handleDisconnect reports as
                    // 400 if no error is already recorded.
                    if (data == null || data.length != 6) {
                        operationState.trigger(FlowTrigger.disconnect)
                        return
                    }
                    // If the ProtocolInfo constructor throws, onFailure disconnects and getOrNull
                    // then skips the rest.
                    runCatching {
                        ProtocolInfo(
                            data,
                            BleVersion.VERSION_BLE_1
                        )
                    }
                        .onFailure { operationState.trigger(FlowTrigger.disconnect) }
                        .getOrNull()
                        ?.also { info ->
                            operationState.protocolInfo = info
                            // The info is stored whatever its status, but only status "01" moves
                            // on to HANDLE_PROTOCOL_VERSION. Any other status leaves the flow
                            // waiting in READ_PROTOCOL_INFO.
                            if (info.status.compareTo("01") == 0) {
                                operationState.trigger(FlowTrigger.receivedProtocolInfo)
                            }
                        }
                } else {
                    logger.debug("New data and not in READ_PROTOCOL_INFO")
                }
            }
        }
    }
}
