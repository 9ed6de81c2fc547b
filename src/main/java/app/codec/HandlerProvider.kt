/*
 * Returns a new Handler on every invoke, serving as a Function0 factory.
 */
package app.codec

import android.os.Handler

object HandlerProvider :
    Function0<Handler> {
    override fun invoke(): Handler {
        return Handler()
    }
}
