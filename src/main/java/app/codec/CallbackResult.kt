/*
 * Hands a transaction's outcome to the app's MobileKeysCallback: completion when built without an
 * error, otherwise failure with a MobileKeysException.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.internal.util.ApiException

/** A transaction's end told to the app's callback: completed, or failed with the error. */
class CallbackResult @JvmOverloads constructor(private val callback: MobileKeysCallback, private val error: ApiException? = null) : MigrationResult {
    override fun notifyListener() {
        if (error == null) {
            callback.handleMobileKeysTransactionCompleted()
        } else {
            // The failure always carries INTERNAL_ERROR, whatever the ApiException held, and the
            // ApiException is passed along as its third argument.
            callback.handleMobileKeysTransactionFailed(MobileKeysException(error.message, MobileKeysApiErrorCode.INTERNAL_ERROR, error, null))
        }
    }
}
