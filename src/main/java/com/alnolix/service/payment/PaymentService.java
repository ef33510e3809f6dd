/*
 * Defines a five-call Binder interface for starting payment transactions, performing actions on
 * them, managing result listeners and listing transactions. Stub.asInterface returns the local
 * Stub in the same process and a Proxy otherwise; the Proxy marshals each call under a fixed code,
 * and Stub.onTransact dispatches it to the implementation. Each Proxy method falls back to a
 * static defaultImpl when transact reports that the code was not handled and that field is set.
 * The codes are 1 startTransaction, 2 performAction, 3 registerListener, 4 unregisterListener and
 * 5 getTransactions, and both sides must keep this mapping.
 */
package com.alnolix.service.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface PaymentService extends IInterface {

    abstract class Stub extends Binder implements PaymentService {

        private static final String DESCRIPTOR = "com.alnolix.service.payment.PaymentService";

        private static class Proxy implements PaymentService {

            private IBinder remote;
            /**
             * All proxies share this field and read it through Stub.getDefaultImpl; while it is
             * null, the fallback branches are never taken and every call reads the remote reply.
             */
            public static PaymentService defaultImpl;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int startTransaction(TransactionRequest transactionRequest) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Parcel layout is the interface token, a 1 or 0 flag, and then the request's
                    // own data only when the flag is 1; case 1 of onTransact reads it in this
                    // order.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (transactionRequest != null) {
                        parcel.writeInt(1);
                        transactionRequest.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only when a default implementation is set, is the call redirected
                    // to that implementation instead of the reply being read.
                    if (!remote.transact(1, parcel, reply, 0) && PaymentService.Stub.getDefaultImpl() != null) {
                        return PaymentService.Stub.getDefaultImpl().startTransaction(transactionRequest);
                    }
                    // Rethrows any exception the remote stub reported, before the returned int is
                    // read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public int performAction(TransactionActionRequest transactionActionRequest) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (transactionActionRequest != null) {
                        parcel.writeInt(1);
                        transactionActionRequest.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Follows the same fallback rule as startTransaction, under code 2.
                    if (!remote.transact(2, parcel, reply, 0) && PaymentService.Stub.getDefaultImpl() != null) {
                        return PaymentService.Stub.getDefaultImpl().performAction(transactionActionRequest);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void registerListener(OnTransactionResultListener transactionResultListener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    IBinder iBinder = null;
                    if (transactionResultListener != null) {
                        iBinder = transactionResultListener.asBinder();
                    }
                    parcel.writeStrongBinder(iBinder);
                    // Without a fallback, readException still runs so that remote errors surface;
                    // the reply carries no other value for this void call.
                    if (!remote.transact(3, parcel, reply, 0) && PaymentService.Stub.getDefaultImpl() != null) {
                        PaymentService.Stub.getDefaultImpl().registerListener(transactionResultListener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void unregisterListener(OnTransactionResultListener transactionResultListener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    IBinder iBinder = null;
                    if (transactionResultListener != null) {
                        iBinder = transactionResultListener.asBinder();
                    }
                    parcel.writeStrongBinder(iBinder);
                    // Code 4 removes a listener. A null listener is sent as a null binder and
                    // reaches the stub as null through asInterface.
                    if (!remote.transact(4, parcel, reply, 0) && PaymentService.Stub.getDefaultImpl() != null) {
                        PaymentService.Stub.getDefaultImpl().unregisterListener(transactionResultListener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public List getTransactions() throws RemoteException {
                List list;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // This is the negated fallback test, so the reply is read unless transact
                    // failed and a default implementation exists. createTypedArrayList rebuilds
                    // TidInfo objects with their CREATOR and returns null if the stub wrote a null
                    // list.
                    if (remote.transact(5, parcel, reply, 0) || PaymentService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        list = reply.createTypedArrayList(TidInfo.CREATOR);
                    } else {
                        list = PaymentService.Stub.getDefaultImpl().getTransactions();
                    }
                    return list;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PaymentService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface and is wrapped in a Proxy. An
            // in-process Stub is returned as it is, so its methods run directly without parcels.
            if (iInterface == null || !(iInterface instanceof PaymentService)) {
                return new Proxy(iBinder);
            }
            return (PaymentService) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static PaymentService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Each nested test peels off one code. Any code other than 1 to 5 and the interface
            // query goes to Binder's default handling. Codes 5, 4, 3 and 2 are handled as the
            // nested blocks close, in that order, and code 1 skips the whole block and is handled
            // at the end.
            if (code != 1) {
                TransactionActionRequest transactionActionRequest = null;
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != 5) {
                                if (code != 1598968902) {
                                    return super.onTransact(code, parcel, reply, flags);
                                }
                                // Interface transaction: answer with the descriptor.
                                reply.writeString(DESCRIPTOR);
                                return true;
                            }
                            parcel.enforceInterface(DESCRIPTOR);
                            // A null list from the implementation is written as a null typed list,
                            // which the proxy's createTypedArrayList turns back into null.
                            List transactions = getTransactions();
                            reply.writeNoException();
                            reply.writeTypedList(transactions);
                            return true;
                        }
                        parcel.enforceInterface(DESCRIPTOR);
                        unregisterListener(OnTransactionResultListener.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    parcel.enforceInterface(DESCRIPTOR);
                    registerListener(OnTransactionResultListener.Stub.asInterface(parcel.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                parcel.enforceInterface(DESCRIPTOR);
                // Mirrors the proxy's flag: a 0 leaves the request null, and the implementation
                // receives null.
                if (parcel.readInt() != 0) {
                    transactionActionRequest = TransactionActionRequest.CREATOR.createFromParcel(parcel);
                }
                int performAction = performAction(transactionActionRequest);
                reply.writeNoException();
                reply.writeInt(performAction);
                return true;
            }
            TransactionRequest transactionRequest = null;
            parcel.enforceInterface(DESCRIPTOR);
            if (parcel.readInt() != 0) {
                transactionRequest = TransactionRequest.CREATOR.createFromParcel(parcel);
            }
            int startTransaction = startTransaction(transactionRequest);
            reply.writeNoException();
            reply.writeInt(startTransaction);
            return true;
        }
    }

    int performAction(TransactionActionRequest transactionActionRequest) throws RemoteException;

    int startTransaction(TransactionRequest transactionRequest) throws RemoteException;

    void registerListener(OnTransactionResultListener transactionResultListener) throws RemoteException;

    void unregisterListener(OnTransactionResultListener transactionResultListener) throws RemoteException;

    List getTransactions() throws RemoteException;

    /**
     * Returns 0 from both request calls, null from getTransactions and null from asBinder, and
     * ignores listeners.
     */
    class Default implements PaymentService {

        @Override
        public int performAction(TransactionActionRequest transactionActionRequest) {
            return 0;
        }

        @Override
        public int startTransaction(TransactionRequest transactionRequest) {
            return 0;
        }

        @Override
        public void registerListener(OnTransactionResultListener transactionResultListener) {
        }

        @Override
        public void unregisterListener(OnTransactionResultListener transactionResultListener) {
        }

        @Override
        public List getTransactions() {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
