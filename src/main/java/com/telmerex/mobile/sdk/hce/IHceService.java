package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of HceService: a host registers the callback that hears the readers, and
 * sends the APDUs that answer them.
 */
public interface IHceService extends IInterface {

    void registerCallback(IHceCallback callback) throws RemoteException;

    void sendApdu(byte[] apdu) throws RemoteException;

    abstract class Stub extends Binder implements IHceService {
        static final String DESCRIPTOR = "com.telmerex.mobile.sdk.hce.IHceService";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendApdu = IBinder.FIRST_CALL_TRANSACTION + 1;

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHceService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHceService ? (IHceService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_registerCallback || code == TRANSACTION_sendApdu) {
                data.enforceInterface(DESCRIPTOR);
                if (code == TRANSACTION_registerCallback) {
                    registerCallback(IHceCallback.Stub.asInterface(data.readStrongBinder()));
                } else {
                    sendApdu(data.createByteArray());
                }
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHceService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(IHceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendApdu(byte[] apdu) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(apdu);
                    remote.transact(TRANSACTION_sendApdu, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
