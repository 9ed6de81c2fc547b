package app.codec

import java.util.concurrent.Executor

/** Runs a task of the queue and hands its result's listener to the callback executor. */
class Task(private val reader: StateReader, private val callbackExecutor: Executor) : Runnable {
    @Volatile
    private var finished = false

    fun isFinished(): Boolean = finished

    override fun run() {
        val result = try {
            reader.execute()
        } finally {
            // finished is set even when execute throws, and then no listener is notified and the
            // exception propagates.
            finished = true
        }
        callbackExecutor.execute(ListenerNotifier(result))
    }
}
