/*
 * Runs a four-command byte protocol (open, close, read tag, write tag) against a key held as a
 * TagCollection, answering each packet with a status byte, followed by the tag data on a
 * successful read. processPacket takes the command from the first byte and checks it against the
 * current NfsState of an EasyFlow machine. It then validates length and opcode and hands off to a
 * handler that reads or writes tags on the key. The key and the keyRetrieved flag are shared
 * state: both are first set from the Transport's device during construction and replaced by the
 * result of an OPEN. Only OPEN is accepted in READY; OPEN moves the machine to CONNECTED and CLOSE
 * moves it back to READY.
 */
package com.oblevex.justinmobile.obscured

import au.com.ds.ef.EasyFlow
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.StatefulContext
import au.com.ds.ef.SyncExecutor
import au.com.ds.ef.err.LogicViolationError
import com.oblevex.justinmobile.obscured.TagCollection
import com.oblevex.justinmobile.sdk.util.commons.util.logger.Logger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

open class JustinMobileProtocol(
    private val mStateCoordinator: CoordinatorCallbacks,
    private val outputInstance: Transport
) {
    /**
     * Non-null once init has run. OnOpen moves it from READY to CONNECTED and OnClose moves it
     * back.
     */
    private var stateMachine: EasyFlow<StatefulContext>? = null
    /**
     * Holds the machine's current state, which processPacket casts to NfsState on every packet.
     */
    private var stateListener: StateListener? = null
    /**
     * Null when reading the device at init or handling an OPEN failed; every tag operation then
     * throws SspException.
     */
    private var key: TagCollection? = null
    /**
     * Lets writes reach tags other than the audit tags. It becomes true when the device is read at
     * init, and an OPEN sets it from the second value returned by transceive.
     */
    private var keyRetrieved = false

    private var logger: Logger = LoggerFactory.getLogger(JustinMobileProtocol::class.java)

    /**
     * parseCommand maps first bytes 0x00, 0x01, 0x02 and 0x03 to these in declaration order.
     */
    private enum class CommandType {
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    /**
     * The code is the first byte of every response the protocol sends back.
     */
    private enum class ResponseStatus(val code: Byte) {
        SUCCESS(0x00),
        GENERIC_ERROR(0x01),
        NOT_FOUND(0x02)
    }

    /**
     * initStateMachine must run here because processPacket dereferences stateMachine and
     * stateListener with !!.
     */
    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")
        initStateMachine()
        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    // Returns the kN tag data of the current key
    open fun getKn(): ByteArray {
        // The return inside let leaves getKn with readKn's result, so the elvis throw runs only
        // when key is null.
        return key?.let {
            return readKn()
        } ?: throw SspException("No key selected, cannot provide kN")
    }

    /**
     * isLegacy skips the READ_WITHOUT_SECURITY and WRITE_WITHOUT_SECURITY checks on tag access.
     * Example: while CONNECTED, [0x02, 0x05] reads tag 0x05 and answers [0x00] followed by that
     * tag's bytes. Only a LogicViolationError is rewrapped; SspExceptions from the handlers
     * propagate as they are.
     */
    open fun processPacket(input: ByteArray, isLegacy: Boolean): ByteArray {
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ${input.toHexString()}")
        // Runs outside the try, so an empty packet or unknown opcode throws SspException before
        // any state is read.
        val command = parseCommand(input)
        return try {
            when (stateListener!!.state as NfsState) {
                NfsState.READY -> {
                    if (command == CommandType.Open) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ${input.toHexString()}")
                        // Needs at least 9 bytes starting with 0x00.
                        val commandStatus = validateOpen(input)
                        val response = if (commandStatus == ResponseStatus.SUCCESS) {
                            encodeOpenStatus(processOpen(input))
                        } else {
                            // With a non-success status this yields only the status byte, the same
                            // result encodeOpenStatus would give.
                            encodeReadResponse(Pair(commandStatus, byteArrayOf()))
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ${response.toHexString()}")
                        // Fired whether or not validation or processOpen succeeded, so after any
                        // OPEN received in READY the machine is CONNECTED.
                        stateMachine!!.trigger(ProtocolEvent.OnOpen, stateListener)
                        response
                    } else {
                        // Any other command in READY gets [0x01], and the state stays unchanged.
                        val response = encodeOpenStatus(ResponseStatus.GENERIC_ERROR)
                        logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                        response
                    }
                }
                NfsState.CONNECTED -> {
                    when (command) {
                        CommandType.Open -> {
                            // A second OPEN while CONNECTED gets [0x01] and no transition.
                            encodeOpenStatus(ResponseStatus.GENERIC_ERROR)
                        }
                        CommandType.Close -> {
                            logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ${input.toHexString()}")
                            val commandStatus = validateClose(input)
                            val response = if (commandStatus == ResponseStatus.SUCCESS) {
                                // For [0x01, r], r is stored as the first byte of the audit tag's
                                // data.
                                encodeCloseStatus(handleOpResult(input))
                            } else {
                                encodeCloseStatus(commandStatus)
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ${response.toHexString()}")
                            // Fired after both success and failure, so any CLOSE returns the
                            // machine to READY.
                            stateMachine!!.trigger(ProtocolEvent.OnClose, stateListener)
                            response
                        }
                        CommandType.ReadTag -> {
                            logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ${input.toHexString()}")
                            val commandStatus = validateReadTag(input)
                            val response = if (commandStatus == ResponseStatus.SUCCESS) {
                                encodeReadResponse(readTag(input, isLegacy))
                            } else {
                                // The 0x00 payload is dropped by encodeReadResponse because the
                                // status is not SUCCESS.
                                encodeReadResponse(Pair(commandStatus, byteArrayOf(0x00)))
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: ${response.toHexString()}")
                            response
                        }
                        CommandType.WriteTag -> {
                            logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ${input.toHexString()}")
                            val commandStatus = validateWriteTag(input)
                            val response = if (commandStatus == ResponseStatus.SUCCESS) {
                                // Example: [0x03, 0x07, 0xAA, 0xBB] writes [0xAA, 0xBB] to tag
                                // 0x07 and answers one status byte.
                                encodeWriteStatus(writeTag(input, isLegacy))
                            } else {
                                encodeWriteStatus(commandStatus)
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${response.toHexString()}")
                            response
                        }
                    }
                }
            }
        } catch (e: LogicViolationError) {
            // Raised by trigger when an event has no transition from the current state.
            logger.trace("Invalid event, logic violation: ${e.localizedMessage}")
            throw SspException(e.localizedMessage.toString())
        }
    }

    /**
     * Checks run in this order: a missing tag gives NOT_FOUND, a secure tag GENERIC_ERROR, a tag
     * lacking WRITABLE NOT_FOUND, and a non-legacy request without WRITE_WITHOUT_SECURITY
     * GENERIC_ERROR. Only then is the tag itself considered.
     */
    private fun writeTagData(tagNum: ComparableBytes, data: ByteArray, isLegacy: Boolean): ResponseStatus =
        key?.let { key ->
            logger.debug("JustIN Mobile Protocol layer (writeTagData)")
            val tag = key.getTag(tagNum) ?: run {
                logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
                return ResponseStatus.NOT_FOUND
            }
            if (tag.isSecure) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.identifier.data.toHexString()}): Forbidden")
                return ResponseStatus.GENERIC_ERROR
            }
            if (!tag.attributes.contains(BleCharacteristic.CharacteristicProperty.WRITABLE)) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.identifier.data.toHexString()}): Tag not writable")
                return ResponseStatus.NOT_FOUND
            }
            if (!isLegacy && !tag.attributes.contains(BleCharacteristic.CharacteristicProperty.WRITE_WITHOUT_SECURITY)) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.identifier.data.toHexString()}): WRITE_WITHOUT_SECURITY flag missing while not in a session")
                return ResponseStatus.GENERIC_ERROR
            }

            // The audit tag is rebuilt through AuditTrail even when keyRetrieved is false. An
            // empty payload makes updateAudit throw SspException, which escapes processPacket.
            if (tag.identifier == ComparableBytes(ProtocolTags.auditTag)) {
                updateAudit(data)
                ResponseStatus.SUCCESS
            } else if (keyRetrieved || tagNum == ComparableBytes(ProtocolTags.legacyAuditTag)) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.identifier.data.toHexString()}): Got ${data.toHexString()}")
                if (tag.identifier == ComparableBytes(ProtocolTags.legacyAuditTag)) {
                    // Throws SspException out of processPacket unless the payload is exactly 29
                    // bytes.
                    updateLegacyAudit(data)
                } else if (tag.identifier == ComparableBytes(ProtocolTags.auditTag)) {
                    updateAudit(data)
                } else {
                    // Ordinary tags have their bytes replaced wholesale and stored back into the
                    // key.
                    tag.rawData = data
                    key.putTag(tag)
                }
                ResponseStatus.SUCCESS
            } else {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.identifier.data.toHexString()}): R/W operation not enabled")
                ResponseStatus.NOT_FOUND
            }
        } ?: throw SspException("Key wasn't retrieved on initialization")

    /**
     * Returns SUCCESS whenever a key exists, even if updateOpResult logged and swallowed an error.
     */
    private fun handleOpResult(input: ByteArray): ResponseStatus {
        key?.let {
            if (input.size > 1) {
                updateOpResult(input[1])
            }
            return ResponseStatus.SUCCESS
        } ?: throw SspException("No key is present")
    }

    private fun writeTag(input: ByteArray, isLegacy: Boolean): ResponseStatus =
        key?.let {
            // The tag number is the single byte after the opcode, wrapped for lookup in the key.
            val tagNum = ComparableBytes(byteArrayOf(input[1]))
            val data = input.copyOfRange(2, input.size)
            writeTagData(tagNum, data, isLegacy)
        } ?: throw SspException("No key is present or requested tag is not valid")

    /**
     * Applies the same checks, in the same order, as writeTagData, with READABLE and
     * READ_WITHOUT_SECURITY. Each failure carries a 0x00 placeholder that encodeReadResponse
     * discards.
     */
    private fun getTagData(tagNum: ComparableBytes, isLegacy: Boolean): Pair<ResponseStatus, ByteArray> =
        key?.let { key ->
            logger.debug("JustIN Mobile Protocol layer (getTagData)")
            val tag = key.getTag(tagNum) ?: run {
                logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
                return Pair(
                    ResponseStatus.NOT_FOUND,
                    byteArrayOf(0x00)
                )
            }
            if (tag.isSecure) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.identifier.data.toHexString()}): Forbidden")
                return Pair(ResponseStatus.GENERIC_ERROR, byteArrayOf(0x00))
            }
            if (!tag.attributes.contains(BleCharacteristic.CharacteristicProperty.READABLE)) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.identifier.data.toHexString()}): Tag not readable")
                return Pair(ResponseStatus.NOT_FOUND, byteArrayOf(0x00))
            }
            if (!isLegacy && !tag.attributes.contains(
                    BleCharacteristic.CharacteristicProperty.READ_WITHOUT_SECURITY
                )
            ) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.identifier.data.toHexString()}): READ_WITHOUT_SECURITY flag missing while not in a session")
                return Pair(ResponseStatus.GENERIC_ERROR, byteArrayOf(0x00))
            }
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.identifier.data.toHexString()}): Sending ${tag.hexData}")
            Pair(ResponseStatus.SUCCESS, tag.rawData)
        } ?: throw SspException("Key wasn't initialized")

    private fun readTag(input: ByteArray, isLegacy: Boolean): Pair<ResponseStatus, ByteArray> =
        key?.let {
            val tagNum = ComparableBytes(byteArrayOf(input[1]))
            getTagData(tagNum, isLegacy)
        } ?: throw SspException("No key is present or requested tag is not valid")

    /**
     * Looks only at the first byte; length checks are left to the validate methods.
     */
    private fun parseCommand(input: ByteArray): CommandType {
        if (input.isEmpty()) {
            throw SspException("Invalid JustIN Mobile Protocol Command size")
        } else {
            when (input[0]) {
                0x00.toByte() -> {
                    logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ${input.toHexString()}")
                    return CommandType.Open
                }
                0x01.toByte() -> {
                    logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${input.toHexString()}")
                    return CommandType.Close
                }
                0x02.toByte() -> {
                    logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${input.toHexString()}")
                    return CommandType.ReadTag
                }
                0x03.toByte() -> {
                    logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${input.toHexString()}")
                    return CommandType.WriteTag
                }
                else -> {
                    throw SspException("Invalid JustIN Mobile Protocol Command Tag")
                }
            }
        }
    }

    /**
     * The EasyFlow context whose state field tracks READY or CONNECTED.
     */
    private inner class StateListener : StatefulContext()

    private fun initStateMachine() {
        /**
         * SyncExecutor runs each transition before trigger returns, so the next packet sees the
         * updated state.
         */
        stateMachine = FlowBuilder.from<StatefulContext>(NfsState.READY).transit<StatefulContext>(
            FlowBuilder.on(ProtocolEvent.OnOpen).to(NfsState.CONNECTED).transit(
                FlowBuilder.on(ProtocolEvent.OnClose).to(NfsState.READY)
            )
        ).executor(SyncExecutor())
        stateListener = StateListener()
        stateMachine!!.start(stateListener)
        /**
         * OnOpen is fired once here, so the machine starts CONNECTED and takes tag commands with
         * the key read below; after a CLOSE it is READY and waits for an OPEN.
         */
        stateMachine!!.safeTrigger(ProtocolEvent.OnOpen, stateListener)

        try {
            // If the device getter throws, key is set to null and keyRetrieved stays false.
            key = outputInstance.device
            keyRetrieved = true
        } catch (e: java.lang.Exception) {
            logger.debug("Failed retrieving Key: ${e.localizedMessage}")
            key = null
        }
    }

    /**
     * Overwrites only the first byte of the audit tag's data, or creates a one-byte array when it
     * is empty. Example: [0x00, 0xAA] with opResul 0x05 becomes [0x05, 0xAA]. A missing audit tag
     * or any other failure is logged at trace level and ignored.
     */
    private fun updateOpResult(opResul: Byte) {
        key?.let { key ->
            try {
                val tag = key.getTag(ComparableBytes(ProtocolTags.auditTag))!!
                val data = tag.rawData
                if (data.isEmpty()) {
                    tag.rawData = byteArrayOf(opResul)
                } else {
                    data[0] = opResul
                    tag.rawData = data
                }
                key.putTag(tag)
                logger.debug("JustIN Mobile Protocol layer, updateOpResult set as ${opResul.toInt()}")
            } catch (e: Exception) {
                logger.trace("JustIN Mobile Protocol layer,updateOpResult: ${e.localizedMessage}")
            }
        } ?: throw SspException("Key wasn't retrieved on initialization")
    }

    /**
     * Only the size check throws; failures inside the try, such as a missing audit tag, are logged
     * and ignored.
     */
    private fun updateLegacyAudit(auditTrail: ByteArray?) {
        key?.let { key ->
            if (auditTrail == null || auditTrail.size != 29) {
                throw SspException("Invalid legacy audit size")
            }
            try {
                val audit = key.getTag(ComparableBytes(ProtocolTags.auditTag))!!
                val auditData = audit.rawData
                // The legacy audit holds a 13-byte field (type 2) followed by a 16-byte field (type 1)
                val tlvField1 = auditTrail.copyOfRange(0, 13)
                val tlvField2 = auditTrail.copyOfRange(13, 29)
                val tlvList =
                    arrayListOf(TlvField(2L, tlvField1), TlvField(1L, tlvField2))
                // Keeps the op result already stored by CLOSE, defaulting to 0, so a legacy write
                // does not lose it.
                val opResult: Byte = if (auditData.isNotEmpty()) auditData[0] else 0
                // The audit data is rebuilt from the op result byte and the two TLV fields, and
                // then normalised through AuditTrail.
                audit.rawData = AuditTrail(buildAuditData(opResult, fromByteList(tlvList))).rawData

                key.putTag(audit)
            } catch (e: Exception) {
                logger.trace("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
            }
        } ?: throw SspException("Key wasn't retrieved on initialization")
    }

    /**
     * Replaces the whole audit tag with the AuditTrail form of the payload. Errors other than an
     * empty payload are logged and ignored.
     */
    private fun updateAudit(auditTrail: ByteArray?) {
        key?.let { key ->
            if (auditTrail == null || auditTrail.isEmpty()) {
                throw SspException("Invalid audit and opResult size")
            }
            try {
                val audit = key.getTag(ComparableBytes(ProtocolTags.auditTag))!!
                audit.rawData = AuditTrail(auditTrail).rawData

                key.putTag(audit)
            } catch (e: Exception) {
                logger.trace("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
            }
        } ?: throw SspException("Key wasn't retrieved on initialization")
    }

    /**
     * Throws when there is no key, or when the key has no kN tag.
     */
    private fun readKn(): ByteArray {
        val KnIdentifier = ComparableBytes(ProtocolTags.knTag)
        if (key?.getTag(KnIdentifier) == null) {
            throw SspException("Key wasn't initialized")
        }
        return key!!.getTag(KnIdentifier)!!.rawData
    }

    //region Commands handling

    private fun validateOpen(input: ByteArray): ResponseStatus {
        // Bytes after the opcode are not checked here; processOpen sends the whole packet to
        // transceive.
        when {
            input.size < 9 -> {
                logger.debug("Invalid OPEN size")
                return ResponseStatus.GENERIC_ERROR
            }
            input[0] != 0x00.toByte() -> {
                logger.debug("Invalid OPEN Command value")
                return ResponseStatus.GENERIC_ERROR
            }
            else -> return ResponseStatus.SUCCESS
        }
    }

    /**
     * On success the returned collection becomes the key and the flag becomes keyRetrieved. On
     * failure the key is cleared, so later tag commands throw, while keyRetrieved keeps its old
     * value.
     */
    private fun processOpen(input: ByteArray): ResponseStatus {
        return try {
            val (tagNumbers, useLegacyRW) = outputInstance.transceive(input)
            key = tagNumbers
            keyRetrieved = useLegacyRW
            ResponseStatus.SUCCESS
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: ${e.localizedMessage}")
            key = null
            ResponseStatus.NOT_FOUND
        }
    }

    private fun encodeOpenStatus(openStatus: ResponseStatus): ByteArray {
        return byteArrayOf(openStatus.code)
    }

    private fun validateClose(input: ByteArray): ResponseStatus {
        // CLOSE must be exactly the opcode plus one op result byte.
        when {
            input.size != 2 -> {
                logger.debug("Invalid CLOSE size")
                return ResponseStatus.GENERIC_ERROR
            }
            input[0] != 0x01.toByte() -> {
                logger.debug("Invalid CLOSE Command value")
                return ResponseStatus.GENERIC_ERROR
            }
            else -> return ResponseStatus.SUCCESS
        }
    }

    private fun encodeCloseStatus(closeStatus: ResponseStatus): ByteArray {
        return byteArrayOf(closeStatus.code)
    }

    private fun validateReadTag(input: ByteArray): ResponseStatus {
        when {
            // READ TAG must be exactly the opcode plus one tag number byte.
            input.size != 2 -> {
                logger.debug("Invalid READ TAG size")
                return ResponseStatus.GENERIC_ERROR
            }
            input[0] != 0x02.toByte() -> {
                logger.debug("Invalid READ TAG Command value")
                return ResponseStatus.GENERIC_ERROR
            }
            else -> return ResponseStatus.SUCCESS
        }
    }

    /**
     * Example: SUCCESS with [0xAB, 0xCD] gives [0x00, 0xAB, 0xCD], while NOT_FOUND gives only
     * [0x02], whatever data is passed.
     */
    private fun encodeReadResponse(readStatus: Pair<ResponseStatus, ByteArray>): ByteArray {
        val status = readStatus.first.code
        val data = readStatus.second
        return if (readStatus.first == ResponseStatus.SUCCESS) {
            byteArrayOf(status) + data
        } else {
            byteArrayOf(status)
        }
    }

    private fun validateWriteTag(input: ByteArray): ResponseStatus {
        when {
            // Two bytes is the minimum, opcode and tag number, so the data to write may be empty.
            input.size < 2 -> {
                logger.debug("Invalid WRITE TAG size")
                return ResponseStatus.GENERIC_ERROR
            }
            input[0] != 0x03.toByte() -> {
                logger.debug("Invalid WRITE TAG Command value")
                return ResponseStatus.GENERIC_ERROR
            }
            else -> return ResponseStatus.SUCCESS
        }
    }

    private fun encodeWriteStatus(writeStatus: ResponseStatus): ByteArray {
        return byteArrayOf(writeStatus.code)
    }

    //endregion

    companion object
}
