/*
 * Binder contract for a receipt printer. Stub is the service-side base that unpacks incoming
 * transactions and calls the implementing methods. Proxy is the client side: it packs arguments
 * into a Parcel and sends them to the remote binder. Default supplies do-nothing answers. Receipt
 * items cross as typed lists rebuilt through ReceiptItem.CREATOR, and both sides must agree on the
 * interface token and the transaction codes; through a proxy only printReceipt and getStatus reach
 * the service.
 */
package com.ixrivik.register.aidl;

public interface IPrinterAPI extends android.os.IInterface
{
    abstract class Stub extends android.os.Binder implements IPrinterAPI {

        private static class Proxy implements IPrinterAPI {
            /**
             * Remote binder that every call is transacted on; asBinder hands it back so the proxy
             * can be passed on as a binder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void printReceipt(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must equal the descriptor the Stub enforces, or the service
                    // rejects the call.
                    _data.writeInterfaceToken("com.ixrivik.register.aidl.IPrinterAPI");
                    // Writes the item count and then each item through ReceiptItem.writeToParcel,
                    // typeName first, so the service can rebuild each subclass.
                    _data.writeTypedList(items);
                    // Flags 0 makes this a two-way call that blocks until the reply is written. A
                    // false result, which an unhandled code gives, sends the call to the default
                    // implementation if one is set; with none set, the reply is still read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_printReceipt, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().printReceipt(items);
                        return;
                    }
                    // Rethrows any exception the service wrote into the reply, so remote failures
                    // surface in the caller.
                    _reply.readException();
                } finally {
                    // Both parcels came from the shared pool through obtain, so they are returned
                    // on every path, including early returns and exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public com.ixrivik.core.types.PrinterStatus getStatus() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.ixrivik.core.types.PrinterStatus _result;
                try {
                    _data.writeInterfaceToken("com.ixrivik.register.aidl.IPrinterAPI");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getStatus();
                    }
                    _reply.readException();
                    // Reads the presence flag the service writes: 1 means a PrinterStatus follows,
                    // and 0 means the service returned null.
                    if ((0 != _reply.readInt())) {
                        _result = com.ixrivik.core.types.PrinterStatus.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // The remaining calls are not carried over the binder by this proxy.
            @Override
            public void queueReceipt(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void reset() {
                throw new UnsupportedOperationException();
            }

            @Override
            public java.lang.String render(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items) {
                throw new UnsupportedOperationException();
            }

            @Override
            public java.util.List<com.ixrivik.core.receipt.ReceiptItem> queryItems(java.lang.String typeName) {
                throw new UnsupportedOperationException();
            }

            /**
             * Fallback used when transact reports the call unhandled; it stays null until
             * assigned, which disables the fallback.
             */
            public static IPrinterAPI sDefaultImpl;
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus offsets 0 to 5 for printReceipt, queueReceipt,
         * getStatus, reset, render and queryItems. Proxy and Stub must use the same offsets, and
         * each must stay distinct or the switch in onTransact will not compile.
         */
        static final int TRANSACTION_printReceipt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_queueReceipt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        /**
         * Returns null for a null binder. If the binder lives in this process and the Stub
         * constructor registered it, the object itself comes back and calls skip parceling;
         * otherwise it returns a Proxy that transacts across processes.
         */
        public static IPrinterAPI asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPrinterAPI))) {
                return ((IPrinterAPI)iin);
            }
            return new Stub.Proxy(obj);
        }

        public static IPrinterAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface on its binder finds it and
         * asInterface returns it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        private static final java.lang.String DESCRIPTOR = "com.ixrivik.register.aidl.IPrinterAPI";

        static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_reset = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_render = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_queryItems = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_printReceipt:
                {
                    // Rejects a parcel whose interface token differs from DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(descriptor);
                    java.util.List<com.ixrivik.core.receipt.ReceiptItem> _arg0;
                    // ReceiptItem.CREATOR rebuilds each element by reading its typeName and
                    // picking the matching subclass; a list written as null arrives as null.
                    _arg0 = data.createTypedArrayList(com.ixrivik.core.receipt.ReceiptItem.CREATOR);
                    this.printReceipt(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queueReceipt:
                {
                    data.enforceInterface(descriptor);
                    java.util.List<com.ixrivik.core.receipt.ReceiptItem> _arg0;
                    _arg0 = data.createTypedArrayList(com.ixrivik.core.receipt.ReceiptItem.CREATOR);
                    this.queueReceipt(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatus:
                {
                    data.enforceInterface(descriptor);
                    com.ixrivik.core.types.PrinterStatus _result = this.getStatus();
                    reply.writeNoException();
                    // Writes 1 plus the status, or a lone 0 for null, which is the layout the
                    // proxy's getStatus reads back.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_reset:
                {
                    data.enforceInterface(descriptor);
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_render:
                {
                    data.enforceInterface(descriptor);
                    java.util.List<com.ixrivik.core.receipt.ReceiptItem> _arg0;
                    _arg0 = data.createTypedArrayList(com.ixrivik.core.receipt.ReceiptItem.CREATOR);
                    java.lang.String _result = this.render(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_queryItems:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.util.List<com.ixrivik.core.receipt.ReceiptItem> _result = this.queryItems(_arg0);
                    reply.writeNoException();
                    // Writes the count and then each item; a null result list is written as a null
                    // list.
                    reply.writeTypedList(_result);
                    return true;
                }
                default:
                {
                    // Unknown codes go to Binder, which handles its built-in transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    /**
     * No-op implementation: void calls do nothing, and every value-returning call returns null,
     * including asBinder.
     */
    public static class Default implements IPrinterAPI {

        @Override
        public void printReceipt(java.util.List<com.ixrivik.core.receipt.ReceiptItem> receipt) {
        }


        @Override
        public com.ixrivik.core.types.PrinterStatus getStatus() {
            return null;
        }


        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void queueReceipt(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items) {
        }

        @Override
        public void reset() {
        }

        @Override
        public java.lang.String render(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items) {
            return null;
        }

        @Override
        public java.util.List<com.ixrivik.core.receipt.ReceiptItem> queryItems(java.lang.String typeName) {
            return null;
        }

    }
    /**
     * Only printReceipt and getStatus declare RemoteException; the other four can only fail with
     * unchecked exceptions.
     */
    public void printReceipt(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items) throws android.os.RemoteException;
    public void queueReceipt(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items);
    public com.ixrivik.core.types.PrinterStatus getStatus() throws android.os.RemoteException;
    public void reset();
    public java.lang.String render(java.util.List<com.ixrivik.core.receipt.ReceiptItem> items);
    public java.util.List<com.ixrivik.core.receipt.ReceiptItem> queryItems(java.lang.String typeName);
}
