package u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3

import org.slf4j.LoggerFactory

class MixpanelEventSink : EventSink {
    private val logger = LoggerFactory.getLogger(MixpanelEventSink::class.java)!!

    override fun onEvent(event: Event) {
        event.type.eventName
    }

    override fun onCounter(eventName: String, params: Int) {
    }

    override fun onEventType(type: Event.Type) {
    }

    override fun flush() {
    }

    override fun identify(user: String) {
    }
}
