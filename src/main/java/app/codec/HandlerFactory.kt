/*
 * Supplies a new android.os.Handler, bound to the calling thread's Looper, per call.
 */
package app.codec

import android.os.Handler

object HandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler()
    }
}
