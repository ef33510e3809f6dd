/*
 * Defines a one-method Binder callback that delivers a close outcome: an int result plus a list of
 * BatchCloseResult entries. It uses the same stub-and-proxy form as BatchService, whose
 * addListener and removeListener take these listeners. A holder of a Proxy calls onBatchClosed,
 * which parcels the int and the typed list. The Stub on the listener's side checks the token,
 * unpacks the two values in the same order and calls its implementation.
 */
package com.alnolix.service.batch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface OnBatchCloseResultListener extends IInterface {
    public static abstract class Stub extends Binder implements OnBatchCloseResultListener {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Unwraps like BatchService.Stub.asInterface: null stays null, an in-process listener is
         * returned directly, and anything else is wrapped in a Proxy.
         */
        public static OnBatchCloseResultListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnBatchCloseResultListener))) {
                return ((OnBatchCloseResultListener) iin);
            }
            return new OnBatchCloseResultListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBatchClosed: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The int is read before the list because the proxy writes them in that order.
                    _arg0 = data.readInt();
                    List<BatchCloseResult> _arg1;
                    // Each element is built through BatchCloseResult.CREATOR; a list written as
                    // null arrives as null.
                    _arg1 = data.createTypedArrayList(BatchCloseResult.CREATOR);
                    this.onBatchClosed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements OnBatchCloseResultListener {
            private IBinder remote;

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBatchClosed(int result, List<BatchCloseResult> resultDetails) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    _data.writeTypedList(resultDetails);
                    // Unlike the BatchService proxy, this one ignores the boolean from transact
                    // and consults no default implementation; readException still surfaces a
                    // remote exception.
                    remote.transact(Stub.TRANSACTION_onBatchClosed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            Proxy(IBinder remote) {
                this.remote = remote;
            }
        }

        /**
         * Both sides must use the same token, since enforceInterface rejects a call whose token
         * differs.
         */
        static final String DESCRIPTOR = "com.alnolix.service.batch.OnBatchCloseResultListener";

        static final int TRANSACTION_onBatchClosed = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    void onBatchClosed(int result, List<BatchCloseResult> resultDetails) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null.
     */
    static class Default implements OnBatchCloseResultListener {
        @Override
        public void onBatchClosed(int result, List<BatchCloseResult> resultDetails) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
