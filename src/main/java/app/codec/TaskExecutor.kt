package app.codec

/** Where RetryingCallback runs its retries. */
fun interface TaskExecutor {
    /**
     * Each call hands over one retry for the implementation to run.
     */
    fun execute(task: Runnable)
}
