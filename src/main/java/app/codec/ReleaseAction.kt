/*
 * Wraps a Semaphore so that calling it as a function releases one permit.
 */
package app.codec

import java.util.concurrent.Semaphore

class ReleaseAction(private val semaphore: Semaphore) : () -> Unit {

    override fun invoke() {
        semaphore.release()
    }
}
