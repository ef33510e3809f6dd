/*
 * Defines a Binder interface for sending custom action requests and for registering or
 * unregistering result listeners. Stub is the receiving side: onTransact reads each incoming
 * transaction by its code, rebuilds the arguments from the Parcel, calls the matching abstract
 * method and writes the reply. The listeners arrive as binders and are wrapped by
 * OnCustomActionResultListener.Stub.asInterface, so results can be sent back through that
 * interface. Default answers every call with 0, nothing or null.
 */
package com.alnolix.service.customaction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomActionService extends IInterface {
    int processRequest(CustomActionRequestEcr customActionRequestEcr);

    void registerListener(OnCustomActionResultListener onCustomActionResultListener);

    void unregisterListener(OnCustomActionResultListener onCustomActionResultListener);

    public static abstract class Stub extends Binder implements CustomActionService {
        private static final String DESCRIPTOR = "com.alnolix.service.customaction.CustomActionService";

        private static class Proxy implements CustomActionService {
            private IBinder mRemote;

            @Override // com.alnolix.service.customaction.CustomActionService
            public int processRequest(CustomActionRequestEcr customActionRequestEcr) {
                return 0;
            }

            @Override // com.alnolix.service.customaction.CustomActionService
            public void registerListener(OnCustomActionResultListener onCustomActionResultListener) {
            }

            @Override // com.alnolix.service.customaction.CustomActionService
            public void unregisterListener(OnCustomActionResultListener onCustomActionResultListener) {
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }
        }

        public Stub() {
            // attachInterface makes queryLocalInterface on this binder return the object itself,
            // so callers in the same process get a direct reference instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 is processRequest, 2 is unregisterListener and 3 is registerListener. The
            // larger value is IBinder.INTERFACE_TRANSACTION, which is answered with the
            // descriptor. Any other code falls through to Binder's default handling.
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 1598968902) {
                            return super.onTransact(i, parcel, parcel2, i2);
                        }
                        parcel2.writeString(DESCRIPTOR);
                        return true;
                    }
                    // enforceInterface checks the descriptor the caller wrote at the start of the
                    // data and throws SecurityException on a mismatch, before any argument is
                    // read.
                    parcel.enforceInterface(DESCRIPTOR);
                    // A null binder yields a null listener. A binder from this process yields its
                    // own object, and any other binder is wrapped in a Proxy.
                    registerListener(OnCustomActionResultListener.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                }
                parcel.enforceInterface(DESCRIPTOR);
                unregisterListener(OnCustomActionResultListener.Stub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            // The request comes after an int marker: 0 means a null request, and any other value
            // means a parcelled request follows. The reply writes the no-exception header before
            // the result int, which is the order in which callers read them.
            int processRequest = processRequest(parcel.readInt() != 0 ? CustomActionRequestEcr.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
            parcel2.writeInt(processRequest);
            return true;
        }
    }

    /**
     * Every method of this fallback does nothing: processRequest returns 0 and asBinder returns
     * null.
     */
    class Default implements CustomActionService {
        @Override // com.alnolix.service.customaction.CustomActionService
        public int processRequest(CustomActionRequestEcr customActionRequestEcr) {
            return 0;
        }

        @Override // com.alnolix.service.customaction.CustomActionService
        public void registerListener(OnCustomActionResultListener onCustomActionResultListener) {
        }

        @Override // com.alnolix.service.customaction.CustomActionService
        public void unregisterListener(OnCustomActionResultListener onCustomActionResultListener) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
