/*
 * Passes events from the EventBus to one listener at a time through a Callback2, registered for a
 * single event type only while a listener is set.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver

open class EventForwarder<ListenerType>(
    context: Context,
    private val type: Class<*>,
    private val callback: Callback2,
) : EventReceiver {
    private val registry = EventBus.getInstance(context.applicationContext)
    private var listener: ListenerType? = null

    open fun registerReceiver(listener: ListenerType) {
        // The listener is set before registering, so an event delivered right after registration
        // already finds it.
        this.listener = listener
        registry.register(this, type)
    }

    open fun unregisterReceiver() {
        // Cleared first, so any event arriving before unregistration completes is dropped.
        listener = null
        registry.unregister(this, type)
    }

    override fun onEvent(event: Any) {
        // Events that arrive while no listener is set are ignored.
        listener?.let { callback.handle(it, event) }
    }

    fun interface Callback2 {
        fun handle(
            listener: Any,
            event: Any,
        )
    }
}
