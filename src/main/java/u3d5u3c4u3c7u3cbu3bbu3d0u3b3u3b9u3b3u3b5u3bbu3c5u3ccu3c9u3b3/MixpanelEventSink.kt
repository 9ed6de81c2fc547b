/*
 * Receives events as an EventSink: onEvent reads the event type's name, and the other methods have
 * empty bodies.
 */
package u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3

import app.codec.*
import org.slf4j.LoggerFactory

class MixpanelEventSink : EventSink {
    private val logger = LoggerFactory.getLogger(MixpanelEventSink::class.java)!!

    /**
     * The name is read, but no value is kept.
     */
    override fun onEvent(event: Event) {
        event.type.eventName
    }

    fun onCounter(eventName: String, params: Int) {
    }

    fun onEventType(type: Event.Type) {
    }

    fun flush() {
    }

    fun identify(user: String) {
    }
}
