package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys

/**
 * The SDK's MobileKeys as its own parts reach it (KeyManagerBase, with MobileKeyManager): with the
 * event sink of its analytics, the event bus and the lease that one HCE session at a time holds.
 */
interface MobileKeysImpl : MobileKeys {
    val eventSink: EventSink?
    val eventBus: EventBus
    fun lease(): LeaseClaim
}
