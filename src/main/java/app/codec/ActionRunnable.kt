/*
 * Wraps a Kotlin lambda as a Runnable, so run() just invokes it.
 */
package app.codec

class ActionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() = action()
}
