package app.codec

/** Where the SDK reports its events: the analytics tracker. */
interface EventSink {
    /**
     * Called once for each reported event, storage failures included.
     */
    fun onEvent(event: Event)
}
