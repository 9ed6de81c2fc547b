package app.codec

import java.io.PrintWriter
import java.io.StringWriter

object StackTraceUtils {
    /**
     * Converts the given throwable's stack trace to a String.
     */
    fun stackTraceToString(e: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        return sw.toString()
    }
}
