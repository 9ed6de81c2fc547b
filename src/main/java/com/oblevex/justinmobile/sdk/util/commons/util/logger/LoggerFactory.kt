/*
 * Each getLogger call builds a new Logger whose tag is fixed from the class's simple name when it
 * is created. Its methods map one to one onto Log levels: trace to verbose, debug, info and error,
 * with the cause variants going to warn and error with the throwable attached.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log

/**
 * Loggers over Android's Log, tagged with the class's simple name.
 */
object LoggerFactory {
    @JvmStatic
    fun getLogger(type: Class<*>): Logger = object : Logger {
        private val tag = type.simpleName

        override fun warnWithCause(message: String, cause: Throwable) {
            Log.w(tag, message, cause)
        }

        override fun trace(message: String) {
            Log.v(tag, message)
        }

        override fun debug(message: String) {
            Log.d(tag, message)
        }

        override fun info(message: String) {
            Log.i(tag, message)
        }

        override fun error(message: String) {
            Log.e(tag, message)
        }

        override fun errorWithCause(message: String, cause: Throwable) {
            Log.e(tag, message, cause)
        }
    }
}
