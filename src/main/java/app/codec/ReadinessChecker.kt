package app.codec

/** The SDK's task queue (TaskQueue): one transaction at a time, and tasks posted or scheduled beside them. */
interface ReadinessChecker {
    /**
     * True while a transaction runs; start would then throw SDK_BUSY.
     */
    fun isBusy(): Boolean

    /** Runs the transaction, or throws ApiException(SDK_BUSY) while another one runs. */
    fun start(task: StateReader)

    fun post(task: StateReader)

    /** Runs the task once no transaction runs, retrying with back-off. */
    fun schedule(task: StateReader)
}
