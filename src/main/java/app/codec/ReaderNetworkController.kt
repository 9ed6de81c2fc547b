/*
 * Implements the SDK's network reader controller: it returns the network parameters it was given
 * and opens a reader at a URI, either on a newly started thread or synchronously through
 * transferResource. The synchronous call combines the SDK's Mobile Keys instance, a reader
 * connection and a socket resource.
 */
package app.codec

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import kotlin.concurrent.thread

class ReaderNetworkController(
    private val parameters: NetworkParameters,
    private val reader: EventBus
) : NetworkReaderController {
    override fun networkConfiguration(): NetworkParameters {
        return parameters
    }

    override fun openNetworkReader(uri: Uri): Unit {
        thread(block = OpenReaderTask2(this, uri))
    }

    override fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        return transferResource(
            MobileKeysApi.getInstance().mobileKeys,
            ReaderConnection(uri.host + uri.path + "" + uri.port, reader),
            SocketResource(parameters, uri),
            SeosResource.DEFAULT
        )
    }
}
