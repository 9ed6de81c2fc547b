/*
 * Carries raw APDU byte arrays between a caller and a reader session opened from a MobileKeys
 * instance. connect or openSession opens the session once, and transmit then passes each command
 * through transceive. transceive parses the command, sends a SELECT with an empty AID to the Seos
 * applet, and passes other commands straight to the session. Replies come back as bytes plus a
 * status word. The sessionOpened flag lets needsReopen tell a dropped session from one that was
 * never opened.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

import java.io.Closeable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SeosReaderChannel(
    private val mobileKeys: MobileKeys,
    private val listener: SessionLimits
) : ReaderChannel, Closeable {

    private val logger: Logger = LoggerFactory.getLogger(SeosReaderChannel::class.java)
    private var readerSession: ReaderSession? = null
    /**
     * Stays true once an open succeeds, even after the session closes, so openSession on this
     * instance returns early from then on.
     */
    private var sessionOpened = false

    class ApduResponse(val bytes: ByteArray, val status: StatusWord)

    fun transceive(data: ByteArray): ApduResponse {
        // Trace message and hex dump are computed but never logged
        StringDecoder.decrypt(
            "",
            (KeyOffsets.offset() xor 0x1006ed11).toChar(),
            (KeyOffsets.offset() xor 0x1006ed67).toChar(),
            (KeyMasks.mask() xor 0x94825348.toInt()).toChar()
        )
        HexUtils.toHex(data)
        /**
         * With no session, this throws StatusWordException carrying FILE_NOT_FOUND, which transmit
         * turns into a BleException.
         */
        val session = readerSession ?: throw StatusWordException(
            StringDecoder.decrypt(
                "",
                (KeyOffsets.offset() xor 0x1006ed34).toChar(),
                (KeyFragments.fragment() xor 0x286f9382).toChar(),
                (KeyShifts.shift() xor 0x10713c44).toChar()
            ),
            StatusWord.FILE_NOT_FOUND
        )

        return try {
            val command = ApduCommand.parse(data)
            val response = if (command.isSelectAid) {
                val aid = command.data
                // Only an empty AID is forwarded, and it selects the Seos applet; any other AID
                // gets FILE_NOT_FOUND here without reaching the session.
                if (AidUtils.isEmptyAid(aid)) {
                    val selectResponse = session.process(
                        SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
                    )
                    // On success the result comes from AidUtils.selectDefault(aid) rather than the
                    // applet's reply; a failing applet reply is returned as is.
                    if (selectResponse.status() == StatusWord.NO_ERROR) {
                        AidUtils.selectDefault(aid)
                    } else {
                        selectResponse
                    }
                } else {
                    HexUtils.toHex(aid)
                    // Returns from transceive directly, skipping the shared conversion below.
                    return ApduResponse(
                        StatusWord.FILE_NOT_FOUND.toBytes(),
                        StatusWord.FILE_NOT_FOUND
                    )
                }
            } else {
                session.process(command)
            }
            StringDecoder.decryptAlt(
                "",
                (KeyOffsets.offset() xor 0x1006ed61).toChar(),
                (KeyMasks.mask() xor 0x9482534a.toInt()).toChar()
            )
            response.toHexString()
            ApduResponse(response.toBytes(), response.status())
        } catch (ex: RuntimeException) {
            HexUtils.toHex(data)
            (mobileKeys as MobileKeysImpl).eventBus.post(ReaderFailureEvent(listener, ex))
            ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH)
        }
    }

    /**
     * Schedules a readback even when no session exists, and leaves sessionOpened set.
     */
    fun release() {
        readerSession?.close()
        mobileKeys.scheduleReadback()
    }

    fun openSession() {
        if (sessionOpened) return
        try {
            readerSession = mobileKeys.openReaderSession()
            sessionOpened = true
        } catch (ex: MobileKeysException) {
            // Both failure kinds are wrapped with StatusWord.UNKNOWN, keeping the cause.
            throw StatusWordException(
                StringDecoder.decryptAlt(
                    "",
                    (KeyFragments.fragment() xor 0x286f93cc).toChar(),
                    (KeyMasks.mask() xor 0x9482534b.toInt()).toChar()
                ),
                ex,
                StatusWord.UNKNOWN
            )
        } catch (ex: RuntimeException) {
            throw StatusWordException(
                StringDecoder.decryptAlt(
                    "",
                    (KeyMasks.mask() xor 0x94825360.toInt()).toChar(),
                    (0x1006ed26 xor KeyOffsets.offset()).toChar()
                ),
                ex,
                StatusWord.UNKNOWN
            )
        }
    }

    fun requestReadback() {
        mobileKeys.scheduleReadback()
    }

    override fun close() {
        release()
    }

    override val isOpen: Boolean
        get() {
            // False until a session has been opened.
            return readerSession?.isSessionOpen ?: false
        }

    override val mode: Int
        get() {
            return 0
        }

    override fun transmit(message: ByteArray): ByteArray {
        return try {
            transceive(message).bytes
        } catch (ex: StatusWordException) {
            // Only StatusWordException is converted; error statuses from transceive come back as
            // ordinary response bytes.
            throw BleException(ex.message)
        }
    }

    override fun needsReopen(): Boolean {
        // After release, isOpen is false while sessionOpened is still true, so this returns true.
        return !isOpen && sessionOpened
    }

    override fun copy(): ReaderChannel {
        // The copy shares mobileKeys and listener but has no session and a cleared flag, so it can
        // open a new one.
        return SeosReaderChannel(mobileKeys, listener)
    }

    override fun getSessionId(): String? {
        return null
    }

    override fun connect(): ByteArray? {
        return try {
            openSession()
            // Null means the session opened or was already open.
            null
        } catch (ex: StatusWordException) {
            throw BleException(ex.message)
        }
    }
}
