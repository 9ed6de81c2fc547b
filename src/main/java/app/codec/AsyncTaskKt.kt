/*
 * Wraps a background computation in an AsyncTask that hands either its result or its thrown error
 * to a callback once it finishes, and runAsync chooses the shared thread pool.
 */
package app.codec

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <T> executeAsync(
    threadPoolExecutor: Executor,
    execute: () -> T,
    error: (Throwable) -> Unit,
    next: (T) -> Unit
): AsyncTask<Void, Void, T> {
    return createTask(execute, error, next).executeOnExecutor(threadPoolExecutor)
}

fun <T> createTask(
    execute: () -> T,
    error: (Throwable) -> Unit,
    next: (T) -> Unit
): AsyncTask<Void, Void, T> {
    return object : AsyncTask<Void, Void, T>() {

        /**
         * Set only when execute throws, so whether it is initialized decides which callback runs.
         */
        private lateinit var error: Throwable

        @Override
        override fun doInBackground(vararg params: Void?): T? {
            var data: T? = null
            try {
                data = execute()
            } catch (e: Throwable) {
                // Catching Throwable keeps the failure off the worker thread and defers reporting
                // it to onPostExecute.
                this.error = e
            }
            return data;
        }

        // A thrown error is reported as a failure, any other result (null too) as the value
        @Override
        @Suppress("UNCHECKED_CAST")
        override fun onPostExecute(result: T?) {
            if (this::error.isInitialized) {
                error(this.error)
            } else {
                next(result as T)
            }
        }

    }
}

fun <T> runAsync(
    execute: () -> T,
    error: (Throwable) -> Unit,
    next: (T) -> Unit
): AsyncTask<Void, Void, T> {
    // Tasks started here may run in parallel rather than one after another.
    return executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, execute, error, next)
}
