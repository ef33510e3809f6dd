/*
 * Defines a three-call Binder interface for starting maintenance actions and for adding or
 * removing result listeners. Callers get an implementation through Stub.asInterface, which returns
 * the local Stub when the binder is in the same process and otherwise wraps it in a Proxy. The
 * Proxy writes the interface token and arguments into a Parcel, sends them under a numeric code,
 * and reads back any remote exception and the result; Stub.onTransact reverses these steps and
 * calls the concrete implementation. Both sides must agree on the codes: 1 starts an action, 2
 * unregisters a listener and 3 registers one.
 */
package com.alnolix.service.maintenance;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MaintenanceService extends IInterface {

    abstract class Stub extends Binder implements MaintenanceService {

        /**
         * The proxy writes this string as the interface token, and onTransact checks it with
         * enforceInterface, so both processes must use the same value.
         */
        private static final String DESCRIPTOR = "com.alnolix.service.maintenance.MaintenanceService";

        private static class Proxy implements MaintenanceService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int startAction(MaintenanceActionRequest request) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The leading 1 or 0 tells the receiving stub whether a request follows, which
                // lets a null request cross the call. readException rethrows any exception the
                // remote side reported before the result int is read.
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        parcel.writeInt(1);
                        request.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    remote.transact(1, parcel, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void registerListener(OnMaintenanceActionResultListener listener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Register uses code 3 and unregister uses code 2, the reverse of their
                    // declaration order, and onTransact maps them the same way.
                    remote.transact(3, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void unregisterListener(OnMaintenanceActionResultListener listener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // can return it directly within one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static MaintenanceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof MaintenanceService) {
                return (MaintenanceService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag written by Proxy.startAction and passes null when
                    // the flag is 0.
                    int result = startAction(parcel.readInt() != 0 ? MaintenanceActionRequest.CREATOR.createFromParcel(parcel) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 2:
                    parcel.enforceInterface(DESCRIPTOR);
                    unregisterListener(OnMaintenanceActionResultListener.Stub.asInterface(parcel.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface(DESCRIPTOR);
                    registerListener(OnMaintenanceActionResultListener.Stub.asInterface(parcel.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    // Interface transaction: answer with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, parcel, reply, flags);
            }
        }
    }

    int startAction(MaintenanceActionRequest request) throws RemoteException;

    void registerListener(OnMaintenanceActionResultListener listener) throws RemoteException;

    void unregisterListener(OnMaintenanceActionResultListener listener) throws RemoteException;

    /**
     * A no-op implementation: startAction returns 0, the listener calls do nothing, and asBinder
     * returns null.
     */
    class Default implements MaintenanceService {

        @Override
        public int startAction(MaintenanceActionRequest request) {
            return 0;
        }

        @Override
        public void registerListener(OnMaintenanceActionResultListener listener) {
        }

        @Override
        public void unregisterListener(OnMaintenanceActionResultListener listener) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
