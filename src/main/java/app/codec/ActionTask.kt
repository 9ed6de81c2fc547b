/*
 * Runs a given no-argument action on an AsyncTask background thread, returning nothing.
 */
package app.codec

import android.os.AsyncTask

class ActionTask(val action: () -> Unit) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        action()
        return null
    }
}
