/*
 * Binder contract for a register service that hands out sub-interfaces as binders: getPrinter
 * returns an IPrinterAPI and getSmartCard an ISmartCardAPI. The Stub writes each result's binder
 * into the reply. The proxy turns a received binder back into an IPrinterAPI through that
 * interface's asInterface; getSmartCard is served only on the Stub side.
 */
package com.ixrivik.register.aidl;

public interface IRegisterAPI extends android.os.IInterface
{
    abstract class Stub extends android.os.Binder implements IRegisterAPI {

        private static class Proxy implements IRegisterAPI {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public com.ixrivik.register.aidl.IPrinterAPI getPrinter() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.ixrivik.register.aidl.IPrinterAPI _result;
                try {
                    // Must match the DESCRIPTOR the Stub enforces.
                    _data.writeInterfaceToken("com.ixrivik.register.aidl.IRegisterAPI");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getPrinter, _data, _reply, 0);
                    // When transact reports the code unhandled and a default implementation is
                    // set, its answer is returned without reading the reply.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getPrinter();
                    }
                    _reply.readException();
                    // asInterface yields null for a null binder, the local object if the printer
                    // lives in this process, and otherwise a new IPrinterAPI proxy bound to the
                    // received binder.
                    _result = com.ixrivik.register.aidl.IPrinterAPI.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            // Not carried over the binder by this proxy.
            @Override
            public com.ixrivik.register.aidl.ISmartCardAPI getSmartCard() {
                throw new UnsupportedOperationException();
            }

            /**
             * Fallback for unhandled transactions; it is null until assigned, which leaves the
             * reply to be read as usual.
             */
            public static IRegisterAPI sDefaultImpl;
        }

        private static final java.lang.String DESCRIPTOR = "com.ixrivik.register.aidl.IRegisterAPI";

        /**
         * Offsets 0 and 1 from FIRST_CALL_TRANSACTION; proxy and Stub must agree on them.
         */
        static final int TRANSACTION_getPrinter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getSmartCard = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Returns null for null, the registered local object when in-process, and otherwise a
         * Proxy over the binder.
         */
        public static IRegisterAPI asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRegisterAPI))) {
                return ((IRegisterAPI)iin);
            }
            return new Stub.Proxy(obj);
        }

        public static IRegisterAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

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
                case TRANSACTION_getPrinter:
                {
                    data.enforceInterface(descriptor);
                    com.ixrivik.register.aidl.IPrinterAPI _result = this.getPrinter();
                    reply.writeNoException();
                    // Sends the printer as its binder so the caller receives a live object, or a
                    // null binder when getPrinter returns null.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_getSmartCard:
                {
                    data.enforceInterface(descriptor);
                    com.ixrivik.register.aidl.ISmartCardAPI _result = this.getSmartCard();
                    reply.writeNoException();
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                default:
                {
                    // Other codes are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    /**
     * Fallback whose calls all return null.
     */
    public static class Default implements IRegisterAPI {

        @Override
        public com.ixrivik.register.aidl.IPrinterAPI getPrinter() {
            return null;
        }


        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public com.ixrivik.register.aidl.ISmartCardAPI getSmartCard() {
            return null;
        }

    }
    /**
     * Only getPrinter declares RemoteException, matching the one call the proxy transacts.
     */
    public IPrinterAPI getPrinter() throws android.os.RemoteException;
    public ISmartCardAPI getSmartCard();
}
