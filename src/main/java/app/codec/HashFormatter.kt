/*
 * Helpers for building SLF4J loggers and formatting values as 8-digit hex. logger() adds the
 * receiver's identity hash to the class name, giving each instance a distinct logger name.
 */
package app.codec

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T : Any> T.classLogger(): Logger {
        return LoggerFactory.getLogger(T::class.java)
}

inline fun <reified T : Any> T.logger(): Logger {
    return LoggerFactory.getLogger(T::class.java.simpleName + "" + identityHex(this))
}

fun <T : Any> identityHex(target: T): String {
    return Integer.toHexString(System.identityHashCode(target)).padStart(8, '0')
}

/**
 * A negative value prints as its unsigned two's-complement form, so -1 gives ffffffff.
 */
fun hexInt(value: Int): String {
    return Integer.toHexString(value).padStart(8, '0')
}
