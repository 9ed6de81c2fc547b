/*
 * Answers NFC reader commands through host card emulation by passing each APDU to a Seos reader
 * session, but only when personalized keys exist and the NFC parameters allow it. A lease claim
 * reached through the mobile keys object decides which service instance owns the session. The
 * first accepted command acquires the lease, counts a transaction and creates the session. Every
 * command reschedules a timeout release, and deactivation releases at once. Release closes the
 * session and, unless the needed transaction count is reached, schedules a delayed reset on a
 * handler shared across instances.
 */
package app.codec

import android.annotation.TargetApi
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(19)
open class SetupHost : HostApduService(), ReaderCallback {

    companion object {
        private const val BACK_OFF_MS = 750L
        /**
         * Lives in the companion, so every service instance reads and updates the same count.
         */
        private var transactionCount: Int = 0
        // Shared across service instances so a pending release survives this instance
        private val sharedHandler: Handler by lazy { Handler() }
    }

    override val logger: Logger = LoggerFactory.getLogger(SetupHost::class.java)
    private lateinit var readerSession: SeosReaderSession2
    private val handler = Handler()
    private var deactivationReason: Int = -1

    /**
     * A non-positive timeout becomes Int.MAX_VALUE ms, so the idle release practically never
     * fires.
     */
    private val timeoutMs: Long get() = nfcParameters.timeout().takeIf { it > 0 }?.toLong() ?: Int.MAX_VALUE.toLong()
    private val backOff: Long get() = nfcParameters.transactionBackOff()
    /**
     * Back-off applies only once the needed count is reached, e.g. needed 2 and count 1 gives 0.
     */
    private val pendingBackOff: Long get() = if (transactionCount >= transactionsNeeded) backOff else 0L
    private val transactionsNeeded: Int get() = nfcParameters.numberOfNfcTransactionsNeeded()
    private val canAttemptNfc: Boolean get() = nfcParameters.attemptNfcPredicate().attemptNfc()
    private val hasPersonalizedKeys: Boolean
        get() = try {
            mobileKeys.endpointInfo.isPersonalized && mobileKeys.listMobileKeys().isNotEmpty()
        } catch (e: Exception) {
            false
        }
    private val canAttemptWithScreenOff: Boolean get() = nfcParameters.attemptNfcWithScreenOff()
    private val leaseClaim: LeaseClaim get() = (mobileKeys as MobileKeysImpl).lease()
    open val shouldHandle: Boolean
        get() = hasPersonalizedKeys && canAttemptNfc &&
                (NfcSupportHelper.isNfcHceEnabled(applicationContext) || canAttemptWithScreenOff)
    private val scanState: StateListener get() = StateListener((mobileKeys as MobileKeysImpl).eventSink)
    open val mobileKeys: MobileKeys get() = MobileKeysApi.getInstance().mobileKeys
    open val nfcParameters: NfcParameters get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDeactivated(reason: Int) {
        deactivationReason = reason
        tryRelease()
    }

    /**
     * Stops scanning, posts the closed event and resets the count. If backOff exceeds 750 ms, the
     * lease is re-acquired for the remainder, e.g. 2000 ms holds it another 1250 ms after the 750
     * ms already waited.
     */
    private fun releaseSession() {
        scanState.stop()
        config.post(closedEvent(deactivationReason))
        transactionCount = 0
        if (backOff > BACK_OFF_MS && leaseClaim.tryAcquire(this)) {
            leaseClaim.releaseAfter(this, backOff - BACK_OFF_MS)
        }
    }

    /**
     * Continues only when releaseAfter returns true, then cancels the pending idle timeout and
     * closes the session.
     */
    private fun tryRelease() {
        val claim = leaseClaim.releaseAfter(this, pendingBackOff)
        if (claim) {
            handler.removeCallbacksAndMessages(null)
            readerSession.close()
            // If the required transactions are done, the count resets now; otherwise the reset
            // waits BACK_OFF_MS on the shared handler.
            if (transactionCount == transactionsNeeded) {
                transactionCount = 0
            } else {
                sharedHandler.postDelayed({ releaseSession() }, BACK_OFF_MS)
            }
        }
    }

    override fun processCommandApdu(command: ByteArray, extras: Bundle?): ByteArray? {
        if (shouldHandle) {
            // An instance that already owns the lease reuses readerSession, which is created only
            // after a successful acquire.
            if (!leaseClaim.isOwner(this)) {
                val claim = leaseClaim
                if (claim.tryAcquire(this)) {
                    transactionCount += 1
                    // Cancels a releaseSession still pending from an earlier transaction, so it
                    // cannot reset the new count.
                    sharedHandler.removeCallbacksAndMessages(null)
                    readerSession = createReaderSession()
                } else {
                    // Another instance holds the lease, so no response is sent.
                    return null
                }
            }
            handler.removeCallbacksAndMessages(null)
            val response = readerSession.transceive(command).toBytes()
            // Release the session if no further command arrives within the timeout
            handler.postDelayed({ tryRelease() }, timeoutMs)

            return response
        }
        return null
    }

    /**
     * Yields the closed event only when the transaction count equals the needed count.
     */
    override val token: Any? get() = if (transactionCount == transactionsNeeded) closedEvent(deactivationReason) else null

    
    override fun setStateListener(scanState: StateListener) {
        // The parameter shadows the scanState property, so the listener passed in is the one
        // stopped.
        if (transactionCount == transactionsNeeded) {
            scanState.stop()
        }
    }

    override val config: EventBus get() = EventBus.getInstance(this)

    /**
     * Yields the opened event only for the first transaction.
     */
    override val result: Any? get() = if (transactionCount == 1) openedEvent() else null

    override val tag: String get() = StringDecoder.decode(
        "",
        (DecoderSeed.value() xor 0x948253d7.toInt()).toChar(),
        (DecoderMask.value() xor 0x286f9326).toChar(),
        (DecoderSeed.value() xor 0x94825349.toInt()).toChar()
    )

    override fun onStatus(statusWord: StatusWord): Any? = infoEvent(ReaderConnectionInfoType.fromStatusWord(statusWord))

    open fun createReaderSession(): SeosReaderSession2 {
        return createSession(mobileKeys, this, SessionOptions.DEFAULT)
    }
}
