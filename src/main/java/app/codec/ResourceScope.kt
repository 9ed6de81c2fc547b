/*
 * Gathers Closeables registered through track and closes them together in reverse registration
 * order.
 */
package app.codec

import java.io.Closeable

class ResourceScope : Closeable {
    private val closeables: MutableList<Closeable> = mutableListOf()

    override fun close() {
        var failure: Throwable? = null
        // The last resource tracked is the first one closed.
        for (closeable in closeables.asReversed()) {
            try {
                closeable.close()
            } catch (e: Throwable) {
                // Only the first failure is kept, and later ones are dropped rather than attached
                // as suppressed. Every resource is still attempted.
                if (failure == null) {
                    failure = e
                }
            }
        }
        failure?.let { throw it }
    }

    /**
     * Returns its argument, so a resource can be created and registered in one expression.
     */
    fun <T : Closeable> track(closeable: T): T =
        closeable.also { closeables += it }
}
