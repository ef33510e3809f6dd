/*
 * Binder contract for a smart card reader. It exposes state queries, a byte exchange through
 * transceive, and readStatusByte and readAtr. Stub decodes all seven transaction codes and calls
 * the implementing methods, writing booleans as ints 1 or 0 and byte results as byte arrays or a
 * single byte. Default answers false, null or 0.
 */
package com.ixrivik.register.aidl;

public interface ISmartCardAPI extends android.os.IInterface
{
    abstract class Stub extends android.os.Binder implements ISmartCardAPI {
        private static class Proxy implements ISmartCardAPI {
            private android.os.IBinder mRemote;

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            // The card calls are not carried over the binder by this proxy.
            @Override
            public boolean isConnected() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isPresent() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isInserted() {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte[] transceive(byte[] apdu) {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte readStatusByte() {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte[] readAtr() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isPowered() {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Token the Stub requires on every call; a caller must write exactly this string as its
         * interface token.
         */
        private static final java.lang.String DESCRIPTOR = "com.ixrivik.register.aidl.ISmartCardAPI";

        /**
         * Offsets run 0 isConnected, 1 isPresent, 2 isInserted, 3 transceive, 4 isPowered, 5
         * readStatusByte and 6 readAtr, although the constants are declared out of that order. A
         * caller must send these exact codes.
         */
        static final int TRANSACTION_transceive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Registers this object under DESCRIPTOR so an in-process lookup on its binder through
         * queryLocalInterface finds it.
         */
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
                // Boolean queries carry no arguments and reply with an int, 1 for true and 0 for
                // false.
                case TRANSACTION_isConnected:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isPowered:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isPowered();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isPresent:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isPresent();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_transceive:
                {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    // createByteArray reads a length and then the bytes; a length of -1 gives
                    // null, which transceive then receives.
                    _arg0 = data.createByteArray();
                    byte[] _result = this.transceive(_arg0);
                    reply.writeNoException();
                    // A null result is written as a null array.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_isInserted:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isInserted();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_readStatusByte:
                {
                    data.enforceInterface(descriptor);
                    byte _result = this.readStatusByte();
                    reply.writeNoException();
                    reply.writeByte(_result);
                    return true;
                }
                case TRANSACTION_readAtr:
                {
                    data.enforceInterface(descriptor);
                    byte[] _result = this.readAtr();
                    reply.writeNoException();
                    // A null result from readAtr is written as a null array, as with transceive.
                    reply.writeByteArray(_result);
                    return true;
                }
                default:
                {
                    // Unhandled codes fall back to Binder's default processing.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        static final int TRANSACTION_isConnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_isPresent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_isInserted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Offset 5 follows transceive's 3 and isPowered's 4, so the codes run 0 through 6 without
         * gaps.
         */
        static final int TRANSACTION_readStatusByte = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_readAtr = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_isPowered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    /**
     * Inert implementation: every query returns false, null or 0, and asBinder returns null, so
     * there is no binder to transact with.
     */
    public static class Default implements ISmartCardAPI {

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isPowered() {
            return false;
        }

        @Override
        public boolean isPresent() {
            return false;
        }

        @Override
        public boolean isInserted() {
            return false;
        }

        @Override
        public byte[] transceive(byte[] apdu) {
            return null;
        }

        @Override
        public byte readStatusByte() {
            return 0;
        }

        @Override
        public byte[] readAtr() {
            return null;
        }

    }
    /**
     * None of the card methods declare RemoteException.
     */
    public boolean isConnected();
    public boolean isPresent();
    public boolean isInserted();
    /**
     * Takes a byte array and returns the byte array the implementation produces; across the
     * binder, either may be null.
     */
    public byte[] transceive(byte[] apdu);
    public byte readStatusByte();
    public byte[] readAtr();
    public boolean isPowered();
}
