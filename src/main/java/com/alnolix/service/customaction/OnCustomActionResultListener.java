/*
 * Defines a Binder callback that delivers a result code together with an optional response. Stub
 * receives the call and hands the arguments to onResult. asInterface turns a binder received from
 * elsewhere into a usable listener: the object itself if it lives in this process, otherwise a
 * Proxy around the binder. Default ignores results and has no binder.
 */
package com.alnolix.service.customaction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnCustomActionResultListener extends IInterface {
    void onResult(int i, CustomActionResponseEcr customActionResponseEcr);

    public static abstract class Stub extends Binder implements OnCustomActionResultListener {
        private static final String DESCRIPTOR = "com.alnolix.service.customaction.OnCustomActionResultListener";

        private static class Proxy implements OnCustomActionResultListener {
            private IBinder mRemote;

            /**
             * Keeps the remote binder so that asBinder can hand it back.
             */
            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // com.alnolix.service.customaction.OnCustomActionResultListener
            public void onResult(int i, CustomActionResponseEcr customActionResponseEcr) {
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface finds the object only when the binder was created in this process by
         * a Stub with the same descriptor. Any other binder is wrapped in a new Proxy, and a null
         * binder gives null.
         */
        public static OnCustomActionResultListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof OnCustomActionResultListener)) ? new Proxy(iBinder) : (OnCustomActionResultListener) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i != 1) {
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                // Answers the interface query by writing the descriptor string.
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            // Java evaluates arguments from left to right, so the result code int is read first,
            // then the marker int, then the response only if the marker is nonzero. A call written
            // as 5, 0 delivers onResult(5, null).
            onResult(parcel.readInt(), parcel.readInt() != 0 ? CustomActionResponseEcr.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
            return true;
        }
    }

    /**
     * A fallback whose onResult does nothing and whose asBinder returns null.
     */
    class Default implements OnCustomActionResultListener {
        @Override // com.alnolix.service.customaction.OnCustomActionResultListener
        public void onResult(int i, CustomActionResponseEcr customActionResponseEcr) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
