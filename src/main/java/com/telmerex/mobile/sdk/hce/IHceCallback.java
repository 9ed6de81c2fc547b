package com.telmerex.mobile.sdk.hce;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface HceService calls back on: an APDU a reader sent, and the link to the reader
 * going down (with Android's reason).
 */
public interface IHceCallback extends IInterface {

    /**
     * Both calls may throw RemoteException, as binder interface methods declare.
     */
    void onApduReceived(byte[] apdu) throws RemoteException;

    void onDeactivated(int reason) throws RemoteException;
}
