package app.codec

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Objects

class EventFilterProcessor : EventFilterApi {

    val logger: Logger = LoggerFactory.getLogger(EventFilterProcessor::class.java)!!

    override fun processAll(iterable: Iterable<Event>): List<Event> = super.processAll(iterable)

    override fun process(event: Event): Event {
        // the message and values are evaluated but not used
        StringDecryptor.decrypt("", (KeyConstantsB.key() xor 0x286f93d5).toChar(), (CharConstantsE.key() xor 0x10713c3b).toChar(), (XorKeyC.key() xor 0x9482534b.toInt()).toChar())
        event.type.key
        Objects.toString(event.values)
        return event
    }
}
