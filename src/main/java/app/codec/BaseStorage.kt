/*
 * Turns chunked byte arrays into an ApduResponse2 through bytesFromChunks and encryptPayload, and
 * turns one back through decryptPayload and stringToChunks. Each failure is sent to the Mobile
 * Keys event sink and then rethrown as an ApiException. The companion counters are shared by every
 * subclass instance.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.LoggerFactory

/**
 * Base [KeyStorageContract] that packs chunked byte arrays into an [ApduResponse2]
 * and back, reporting failures as events.
 */
abstract class BaseStorage : KeyStorageContract {

    private val log = LoggerFactory.getLogger(BaseStorage::class.java)

    // Opaque-predicate state; with these values the guards below never fire.
    companion object {
        @JvmField
        var stateFlag: Int = 1
        @JvmField
        var stateValue: Int = 55
        @JvmField
        var stateCheck: Int = 0
        @JvmField
        var stateModulus: Int = 2

        @JvmStatic
        fun getResetValue(): Int = 19

        @JvmStatic
        fun getModulus(): Int = 2
    }

    /** Forwards a failure event to the Mobile Keys event sink, if one is available. */
    private fun reportFailure(event: Event) {
        // If mobileKeys is not a MobileKeysImpl, or its eventSink is null, the event is dropped
        // without any error.
        val impl = MobileKeysApi.getInstance().mobileKeys as? MobileKeysImpl ?: return
        impl.eventSink?.onEvent(event)
    }

    override fun encrypt(plaintext: Array<ByteArray>, sek: String?): ApduResponse2 {
        try {
            val payload: ByteArray = bytesFromChunks(plaintext)
            return encryptPayload(payload, sek)
        } catch (e: UnsupportedEncodingException) {
            val event = FailureEvent(FailureEvent.Reason.ENCRYPT)
            if ((stateFlag + stateValue) * stateValue % stateModulus != stateCheck) {
                stateValue = 97
                stateCheck = 67
            }
            reportFailure(event)
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportFailure(FailureEvent(FailureEvent.Reason.ENCRYPT))
            throw e
        }
    }

    override fun decrypt(input: ApduResponse2): Array<ByteArray> {
        if ((stateFlag + stateValue) * stateValue % getModulus() != stateCheck) {
            stateValue = getResetValue()
            stateCheck = 56
        }
        try {
            val payload: ByteArray = decryptPayload(input)
            return stringToChunks(payload)
        } catch (e: UnsupportedEncodingException) {
            reportFailure(FailureEvent(FailureEvent.Reason.DECRYPT))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: DecoderException) {
            reportFailure(FailureEvent(FailureEvent.Reason.DECRYPT))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            reportFailure(FailureEvent(FailureEvent.Reason.DECRYPT))
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    @Throws(ApiException::class)
    override fun decryptToBytes(response: ApduResponse2): ByteArray {
        if (stateValue * (stateFlag + stateValue) % stateModulus != 0) {
            stateValue = getResetValue()
            stateCheck = getResetValue()
        }
        try {
            return decryptPayload(response)
        } catch (e: ApiException) {
            if (e.cause is InvalidKeyException) {
                reportFailure(InvalidKeyEvent())
            }
            throw e
        }
    }
}
