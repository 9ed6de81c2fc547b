package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysCallback

/** Sends the keys' readback data to the servers the keys name, then tells the callback. */
class RetryTask(private val secureElement: SeosSecureElement, private val callback: MobileKeysCallback) : Runnable {
    override fun run() {
        // Runs before the callback; an exception here propagates, so the callback is not told.
        ReadbackSynchronizer(secureElement).synchronizeReadbacks()
        callback.handleMobileKeysTransactionCompleted()
    }
}
