package com.assaabloy.mobilekeys.api.ble;

/**
 * A reader (lock) in range of the phone.
 */
public interface Reader {

    /** Whether the reader can also be opened over the network. */
    boolean isNetworkSupported();
}
