/*
 * Carries print-completion callbacks over Android binder in both directions. Stub is extended by
 * the side that receives callbacks and turns incoming transactions 1 and 2 into onPrintDone and
 * onPrintError. Proxy wraps a remote binder and packs each call into a Parcel with the same codes.
 * asInterface chooses between them, so a caller gets an OnPrintResultListener without knowing
 * which process it lives in. Both sides must agree on the descriptor string, the codes and the
 * order of values in each Parcel.
 */
package com.alnolix.android.device.printer.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnPrintResultListener extends IInterface {
    void onPrintDone();

    void onPrintError(int errorCode);

    public static abstract class Stub extends Binder implements OnPrintResultListener {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object,
            // so a caller in the same process skips the binder round trip.
            attachInterface(this, "com.alnolix.android.device.printer.api.OnPrintResultListener");
        }

        public static OnPrintResultListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A non-null result means the binder is a Stub in this process, and it is returned
            // directly. Any other binder is wrapped in a Proxy that forwards each call across
            // processes.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alnolix.android.device.printer.api.OnPrintResultListener");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof OnPrintResultListener)) {
                return new Proxy(iBinder);
            }
            return (OnPrintResultListener) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.alnolix.android.device.printer.api.OnPrintResultListener");
                onPrintDone();
            } else if (code != 2) {
                // 1598968902 is the binder's interface transaction: answer with the descriptor
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.alnolix.android.device.printer.api.OnPrintResultListener");
                return true;
            } else {
                data.enforceInterface("com.alnolix.android.device.printer.api.OnPrintResultListener");
                // The error code is the single int the Proxy wrote after the interface token.
                onPrintError(data.readInt());
            }
            // Codes 1 and 2 both end here. The empty-exception header lets the Proxy's
            // readException return normally, and returning true marks the transaction as handled.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements OnPrintResultListener {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // The interface declares no RemoteException here, so binder failures are rethrown unchecked.
            @Override
            public void onPrintDone() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.OnPrintResultListener");
                    // Flag 0 makes the call synchronous, so transact waits for the reply and
                    // readException can rethrow anything the listener side threw.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // fails.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPrintError(int errorCode) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.OnPrintResultListener");
                    data.writeInt(errorCode);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
