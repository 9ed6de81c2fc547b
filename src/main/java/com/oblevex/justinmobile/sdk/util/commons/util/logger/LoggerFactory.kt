package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log

/**
 * Loggers over Android's Log, tagged with the class's simple name.
 */
object LoggerFactory {
    @JvmStatic
    fun getLogger(type: Class<*>): Logger = object : Logger {
        private val tag = type.simpleName

        override fun warnWithCause(str: String, th: Throwable) {
            Log.w(tag, str, th)
        }

        override fun trace(str: String) {
            // trace maps to verbose, the lowest Android level.
            Log.v(tag, str)
        }

        override fun debug(str: String) {
            Log.d(tag, str)
        }

        override fun info(str: String) {
            Log.i(tag, str)
        }

        override fun error(str: String) {
            Log.e(tag, str)
        }

        override fun errorWithCause(str: String, th: Throwable) {
            Log.e(tag, str, th)
        }
    }
}
