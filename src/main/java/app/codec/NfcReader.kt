package app.codec

import com.assaabloy.mobilekeys.api.ble.Reader

/** The reader of an HCE connection: the phone is tapped on it, so it is not opened over the network. */
class NfcReader : Reader {
    override fun isNetworkSupported() = false
}
