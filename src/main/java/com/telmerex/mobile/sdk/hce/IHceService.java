package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of HceService: a host registers the callback that hears the readers, and
 * sends the APDUs that answer them. HceService runs in the app's own process, so the binder a
 * host is handed is always the local one.
 */
public interface IHceService extends IInterface {

    void registerCallback(IHceCallback callback) throws RemoteException;

    void sendApdu(byte[] apdu) throws RemoteException;

    abstract class Stub extends Binder implements IHceService {
        /**
         * The same descriptor is used to attach the interface and to look it up.
         */
        static final String DESCRIPTOR = "com.telmerex.mobile.sdk.hce.IHceService";

        protected Stub() {
            // attachInterface makes queryLocalInterface return this object for DESCRIPTOR, which
            // asInterface relies on.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHceService asInterface(IBinder binder) {
            // A remote binder returns null from queryLocalInterface, so asInterface gives null; no
            // proxy exists.
            return binder == null ? null : (IHceService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
