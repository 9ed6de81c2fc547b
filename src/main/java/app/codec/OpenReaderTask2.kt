/*
 * Holds a controller and URI so the synchronous reader open runs only when invoke is called.
 */
package app.codec

import android.net.Uri
import kotlin.jvm.internal.Lambda

class OpenReaderTask2(
    @JvmField val connection: ReaderNetworkController,
    @JvmField val uri: Uri
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        connection.openNetworkReaderSynchronous(uri)
    }
}
