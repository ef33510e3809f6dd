/*
 * Defines a Binder callback that passes an int code and an optional PaymentData to a listener
 * registered with PaymentService. The Proxy marshals the call under transaction code 1, and
 * Stub.onTransact on the receiving side unpacks it and invokes the subclass's onTransactionResult;
 * asInterface chooses between the local Stub and a Proxy.
 */
package com.alnolix.service.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnTransactionResultListener extends IInterface {

    abstract class Stub extends Binder implements OnTransactionResultListener {

        private static final String DESCRIPTOR = "com.alnolix.service.payment.OnTransactionResultListener";

        private static class Proxy implements OnTransactionResultListener {

            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onTransactionResult(int code, PaymentData data) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The code goes first, then a 1 or 0 flag that tells the receiver whether a
                    // PaymentData body follows, so a null data value survives the call.
                    parcel.writeInt(code);
                    if (data != null) {
                        parcel.writeInt(1);
                        data.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    remote.transact(1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

        }

        public Stub() {
            // Attaching under the descriptor lets asInterface return this object itself when
            // caller and listener share a process, which skips marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static OnTransactionResultListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a matching local interface is wrapped, so a non-null binder
            // always yields an OnTransactionResultListener.
            if (iInterface == null || !(iInterface instanceof OnTransactionResultListener)) {
                return new Proxy(iBinder);
            }
            return (OnTransactionResultListener) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                parcel.enforceInterface(DESCRIPTOR);
                // Arguments are read left to right: the code, then the presence flag, then
                // PaymentData only if the flag is non-zero.
                onTransactionResult(parcel.readInt(), parcel.readInt() != 0 ? PaymentData.CREATOR.createFromParcel(parcel) : null);
                reply.writeNoException();
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, parcel, reply, flags);
            } else {
                // Interface transaction: answer with the descriptor.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }

    void onTransactionResult(int code, PaymentData data) throws RemoteException;

    /**
     * Ignores results and returns a null binder.
     */
    class Default implements OnTransactionResultListener {

        @Override
        public void onTransactionResult(int code, PaymentData data) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
