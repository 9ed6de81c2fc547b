package app.codec

/** Tells a task's result to its listener. */
class ListenerNotifier(private val result: MigrationResult) : Runnable {
    /**
     * Calls straight through, on whichever thread runs this task.
     */
    override fun run() = result.notifyListener()
}
