package app.codec

/** An event tracked again, with one retry fewer left. */
class RetryEvent(retries: Int) : Event(Event.Type.COUNT) {
    /**
     * E.g. an event made with 3 retries is tracked again with 2; at 0, RetryPolicy stops.
     */
    override val counter: Int = retries - 1
}
