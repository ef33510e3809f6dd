/*
 * Defines a Binder callback that delivers an id and an optional MaintenanceActionResult to a
 * listener, which may be in another process. The holder of a listener calls onActionResult. For a
 * remote listener, that call goes through the Proxy, which marshals the arguments under code 1,
 * and Stub.onTransact on the listener's side unpacks them and calls the subclass's onActionResult.
 */
package com.alnolix.service.maintenance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnMaintenanceActionResultListener extends IInterface {

    abstract class Stub extends Binder implements OnMaintenanceActionResultListener {

        private static final String DESCRIPTOR = "com.alnolix.service.maintenance.OnMaintenanceActionResultListener";

        private static class Proxy implements OnMaintenanceActionResultListener {

            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onActionResult(int id, MaintenanceActionResult result) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The parcel holds the id, then a 1 or 0 presence flag, then the result's
                    // bundle only when the flag is 1; onTransact reads them in the same order.
                    parcel.writeInt(id);
                    if (result != null) {
                        parcel.writeInt(1);
                        result.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Flags 0 makes this a blocking call that waits for the listener's reply
                    // before readException runs.
                    remote.transact(1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnMaintenanceActionResultListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A null local interface, or one of another type, means the binder is not a local
            // Stub, so calls go through a Proxy.
            if (iInterface == null || !(iInterface instanceof OnMaintenanceActionResultListener)) {
                return new Proxy(iBinder);
            }
            return (OnMaintenanceActionResultListener) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                parcel.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the id is read before the presence
                // flag, matching the write order in the Proxy.
                onActionResult(parcel.readInt(), parcel.readInt() != 0 ? MaintenanceActionResult.CREATOR.createFromParcel(parcel) : null);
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

    void onActionResult(int id, MaintenanceActionResult result) throws RemoteException;

    class Default implements OnMaintenanceActionResultListener {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onActionResult(int id, MaintenanceActionResult result) {
        }
    }
}
