package com.telmerex.mobile.sdk.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface HceService calls back on: an APDU a reader sent, and the link to the reader
 * going down (with Android's reason).
 */
public interface IHceCallback extends IInterface {

    void onApduReceived(byte[] apdu) throws RemoteException;

    void onDeactivated(int reason) throws RemoteException;

    abstract class Stub extends Binder implements IHceCallback {
        static final String DESCRIPTOR = "com.telmerex.mobile.sdk.hce.IHceCallback";
        static final int TRANSACTION_onApduReceived = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDeactivated = IBinder.FIRST_CALL_TRANSACTION + 1;

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHceCallback ? (IHceCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onApduReceived || code == TRANSACTION_onDeactivated) {
                data.enforceInterface(DESCRIPTOR);
                if (code == TRANSACTION_onApduReceived) {
                    onApduReceived(data.createByteArray());
                } else {
                    onDeactivated(data.readInt());
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onApduReceived(byte[] apdu) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(apdu);
                    remote.transact(TRANSACTION_onApduReceived, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDeactivated(int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(reason);
                    remote.transact(TRANSACTION_onDeactivated, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
