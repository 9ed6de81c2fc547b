package com.assaabloy.mobilekeys.api.network;

import android.net.Uri;

/**
 * Opens readers reached over the network, at a URI of host, path and port.
 */
public interface NetworkReaderController {

    /**
     * The timeouts for the sockets that the openings below make.
     */
    NetworkParameters networkConfiguration();

    /** Opens the reader in the background. */
    void openNetworkReader(Uri uri);

    /** Opens the reader on this thread; true when the whole exchange ran. */
    boolean openNetworkReaderSynchronous(Uri uri);
}
