package app.codec

/** A task of the SDK's task queue: a server transaction or migration. */
interface StateReader {
    /**
     * Task calls this once and passes the result to ListenerNotifier.
     */
    fun execute(): MigrationResult
}
