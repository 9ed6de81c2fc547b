/*
 * Turns per-event filtering into list filtering: filterEvents keeps the non-null results of
 * filterEvent, in input order.
 */
package u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3

import app.codec.*
interface EventFilterApi : EventProcessor {

    override fun filterEvents(events: Iterable<Event>): List<Event> {
        return events.mapNotNull(::filterEvent)
    }

    // Return null to drop the event.
    fun filterEvent(event: Event): Event?
}
