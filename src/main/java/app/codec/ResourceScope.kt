package app.codec

import java.io.Closeable

class ResourceScope : Closeable {
    private val closeables: MutableList<Closeable> = mutableListOf()

    override fun close() {
        var t: Throwable? = null
        for (closeable in closeables.asReversed()) {
            try {
                closeable.close()
            } catch (t2: Throwable) {
                if (t == null) {
                    t = t2
                }
            }
        }
        t?.let { throw it }
    }

    fun <T : Closeable> track(closeable: T): T =
        closeable.also { closeables += it }
}
