package app.codec

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

class ReaderNetworkController(
    private val parameters: NetworkParameters,
    private val reader: Reader2
) : NetworkReaderController {
    override fun networkConfiguration(): NetworkParameters {
        return parameters
    }

    override fun openNetworkReader(uri: Uri): Unit {
        startTask(OpenReaderTask2(this, uri))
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
