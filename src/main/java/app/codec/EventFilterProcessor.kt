/*
 * Passes events through unchanged. The list form defers to the EventFilterApi default, and the
 * single-event form reads the event's name and values before returning the same instance.
 */
package app.codec

import org.slf4j.Logger
import u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3.EventFilterApi
import org.slf4j.LoggerFactory
import java.util.Objects

class EventFilterProcessor : EventFilterApi {

    val logger: Logger = LoggerFactory.getLogger(EventFilterProcessor::class.java)!!

    /**
     * Relies entirely on the interface's default behaviour.
     */
    override fun filterEvents(iterable: Iterable<Event>): List<Event> = super.filterEvents(iterable)

    override fun filterEvent(event: Event): Event {
        // the message and values are evaluated but not used
        StringDecryptor.decrypt("", (KeyConstantsB.key() xor 0x286f93d5).toChar(), (CharConstantsE.key() xor 0x10713c3b).toChar(), (XorKeyC.key() xor 0x9482534b.toInt()).toChar())
        event.type.eventName
        Objects.toString(event.values)
        return event
    }
}
