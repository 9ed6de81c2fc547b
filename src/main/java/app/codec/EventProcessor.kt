package app.codec

/** A step that events pass through on their way to the analytics: it may change or drop them. */
interface EventProcessor {
    /**
     * Returns the events to pass on; an empty list drops them all.
     */
    fun filterEvents(events: Iterable<Event>): List<Event>
}
