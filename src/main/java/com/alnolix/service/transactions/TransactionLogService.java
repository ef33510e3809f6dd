/*
 * Defines a Binder interface for querying a transaction log. It returns payment data and a URI for
 * a transaction named by a ParcelableUUID, lists of receipts and transactions looked up by a
 * string, and prints a receipt from ReceiptParameters. Stub is the receiving side: onTransact
 * reads the arguments for each numeric code, calls the matching method of the subclass and writes
 * the result into the reply. Default answers every call with null or 0.
 */
package com.alnolix.service.transactions;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alnolix.service.payment.PaymentData;

import java.util.List;

public interface TransactionLogService extends IInterface {
    PaymentData getPaymentData(ParcelableUUID parcelableUUID);

    List getReceiptList(String value);

    List getTransactionList(String value);

    Uri getTransactionUri(ParcelableUUID parcelableUUID);

    int printReceipt(ReceiptParameters receiptParameters);

    public static abstract class Stub extends Binder implements TransactionLogService {
        private static final String DESCRIPTOR = "com.alnolix.service.transactions.TransactionLogService";

        public Stub() {
            // Registers this object under the descriptor, so a local lookup for that descriptor
            // returns it without going through a parcel.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            ParcelableUUID uuid;
            // 1598968902 is the interface descriptor query
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == 1) {
                // Rejects a call whose parcel was not written for this descriptor, before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                // An int flag comes before each object argument: 0 means null, and any other value
                // means the object follows.
                if (data.readInt() != 0) {
                    uuid = ParcelableUUID.CREATOR.createFromParcel(data);
                } else {
                    uuid = null;
                }
                PaymentData paymentData = getPaymentData(uuid);
                reply.writeNoException();
                // The reply mirrors that flag, writing 1 before a result object and 0 for null;
                // flag 1 passed to writeToParcel marks the object as a return value.
                if (paymentData != null) {
                    reply.writeInt(1);
                    paymentData.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                Uri transactionUri = getTransactionUri(data.readInt() != 0 ? ParcelableUUID.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                if (transactionUri != null) {
                    reply.writeInt(1);
                    transactionUri.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            } else if (code == 3) {
                data.enforceInterface(DESCRIPTOR);
                // The print result is a plain int, so no null flag is written.
                int printReceipt = printReceipt(data.readInt() != 0 ? ReceiptParameters.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                reply.writeInt(printReceipt);
                return true;
            } else if (code == 4) {
                data.enforceInterface(DESCRIPTOR);
                List receiptList = getReceiptList(data.readString());
                reply.writeNoException();
                // writeTypedList writes the elements as Parcelable values, so the list from
                // getReceiptList must hold Parcelable items.
                reply.writeTypedList(receiptList);
                return true;
            } else if (code != 5) {
                // Any code other than the descriptor query and codes 1 to 5 goes to Binder's
                // default handling.
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(DESCRIPTOR);
                List transactionList = getTransactionList(data.readString());
                reply.writeNoException();
                reply.writeTypedList(transactionList);
                return true;
            }
        }

        private static abstract class Proxy implements TransactionLogService {
            /**
             * The binder of the remote side; asBinder returns it instead of this object.
             */
            private IBinder remote;

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

    class Default implements TransactionLogService {
        @Override
        public PaymentData getPaymentData(ParcelableUUID parcelableUUID) {
            return null;
        }

        @Override
        public List getReceiptList(String value) {
            return null;
        }

        @Override
        public List getTransactionList(String value) {
            return null;
        }

        @Override
        public Uri getTransactionUri(ParcelableUUID parcelableUUID) {
            return null;
        }

        @Override
        public int printReceipt(ReceiptParameters receiptParameters) {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
