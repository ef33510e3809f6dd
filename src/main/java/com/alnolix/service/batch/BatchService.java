/*
 * Defines a Binder interface for closing batches, registering close-result listeners, listing
 * batches and requesting reports, in AIDL's stub-and-proxy form. A caller wraps an IBinder with
 * Stub.asInterface. On the calling side each Proxy call writes the interface token and its
 * arguments into a Parcel, transacts with a fixed code, then reads back an exception slot and the
 * result. On the receiving side Stub.onTransact checks the token, rebuilds the arguments, calls
 * the matching abstract method and writes the reply in the same layout. Parcelable arguments are
 * preceded by an int flag of 1 or 0 so that null can be sent.
 */
package com.alnolix.service.batch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface BatchService extends IInterface {
    /**
     * Receiving-side base class: a service subclasses Stub and implements the five methods.
     * attachInterface makes queryLocalInterface return this object for DESCRIPTOR.
     */
    public static abstract class Stub extends Binder implements BatchService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and implements
         * BatchService, it returns that object, so same-process calls skip parceling. Otherwise it
         * returns a new Proxy.
         */
        public static BatchService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof BatchService))) {
                return ((BatchService) iin);
            }
            return new BatchService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // A descriptor query is answered directly, without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_close: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // on a mismatch, so it must run before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    BatchCloseRequest _arg0;
                    // Flag 0 means the proxy sent null and close receives null; flag 1 means a
                    // serialized request follows.
                    if ((0 != data.readInt())) {
                        _arg0 = BatchCloseRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _result = this.close(_arg0);
                    // writeNoException must come before the result so that the proxy's
                    // readException consumes it before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_addListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnBatchCloseResultListener _arg0;
                    // readStrongBinder may yield null, which asInterface keeps as a null listener.
                    // A listener living in another process becomes a Proxy, so calls on it go back
                    // through Binder.
                    _arg0 = OnBatchCloseResultListener.Stub.asInterface(data.readStrongBinder());
                    this.addListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnBatchCloseResultListener _arg0;
                    _arg0 = OnBatchCloseResultListener.Stub.asInterface(data.readStrongBinder());
                    this.removeListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBatches: {
                    data.enforceInterface(DESCRIPTOR);
                    // writeTypedList writes a count and then each element; a null list is written
                    // with a count of -1 and comes back as null from createTypedArrayList.
                    List<BatchInfo> _result = this.getBatches();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getReport: {
                    data.enforceInterface(DESCRIPTOR);
                    ReportParameters _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ReportParameters.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _result = this.getReport(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Unknown codes go to Binder's own handling, which covers the built-in codes and
                // otherwise reports the call as not handled.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: wraps a remote IBinder and turns each call into a synchronous transact
         * (flags 0) using pooled parcels.
         */
        private static class Proxy implements BatchService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void addListener(OnBatchCloseResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder; otherwise its asBinder() is
                    // written so the receiver can unwrap it with asInterface.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // transact returns false when the remote did not handle the code. In that
                    // case, if a default implementation is registered, the call is redirected to
                    // it.
                    boolean _status = remote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().addListener(listener);
                        return;
                    }
                    // readException rethrows any exception the remote side wrote in place of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // and any exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeListener(OnBatchCloseResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = remote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().removeListener(listener);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int close(BatchCloseRequest request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same 1/0 presence flag that onTransact reads before calling
                    // createFromParcel.
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().close(request);
                    }
                    _reply.readException();
                    // The result is read only after readException, in the same order that
                    // onTransact writes them.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<BatchInfo> getBatches() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<BatchInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(Stub.TRANSACTION_getBatches, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getBatches();
                    }
                    _reply.readException();
                    // Each element is rebuilt through BatchInfo.CREATOR; a list the remote wrote
                    // as null comes back as null.
                    _result = _reply.createTypedArrayList(BatchInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getReport(ReportParameters parameters) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((parameters != null)) {
                        _data.writeInt(1);
                        // ReportParameters serializes itself as a Bundle inside this Parcel.
                        parameters.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(Stub.TRANSACTION_getReport, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getReport(parameters);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * This is the fallback target read through getDefaultImpl; while it is null, a false
             * result from transact is not redirected.
             */
            public static BatchService sDefaultImpl;
        }

        /**
         * Each proxy call writes this token and enforceInterface checks it, so both sides must use
         * the same string or every call is rejected.
         */
        static final String DESCRIPTOR = "com.alnolix.service.batch.BatchService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Client and server must agree on every
         * number, so renumbering a code breaks any caller built with a different numbering.
         */
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getBatches = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_getReport = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public static BatchService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    void addListener(OnBatchCloseResultListener listener) throws RemoteException;

    void removeListener(OnBatchCloseResultListener listener) throws RemoteException;

    int close(BatchCloseRequest request) throws RemoteException;

    List<BatchInfo> getBatches() throws RemoteException;

    int getReport(ReportParameters parameters) throws RemoteException;

    /**
     * No-op implementation: the listener calls do nothing, close and getReport return 0, and
     * getBatches and asBinder return null.
     */
    static class Default implements BatchService {

        @Override
        public void addListener(OnBatchCloseResultListener listener) {
        }

        @Override
        public void removeListener(OnBatchCloseResultListener listener) {
        }

        @Override
        public int close(BatchCloseRequest request) {
            return 0;
        }

        @Override
        public List<BatchInfo> getBatches() {
            return null;
        }

        @Override
        public int getReport(ReportParameters parameters) {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
