package app.codec

/** What a task on the SDK's task queue ends with; its listener is told on the callback executor. */
interface MigrationResult {
    fun notifyListener()
}
