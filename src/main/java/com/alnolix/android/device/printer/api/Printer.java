/*
 * Defines the binder contract for driving a printer from another process. Proxy turns each call
 * into a Parcel tagged with a fixed transaction code, and Stub.onTransact decodes the same layout
 * and calls the service's implementation. Print jobs carry a bitmap, a raw image or a content Uri,
 * plus optional PrintOptions. Other calls set density or mode, feed paper, read status ints, or
 * hand over an OnPrintResultListener binder for callbacks. Every Parcel starts with the interface
 * token, and each optional object is preceded by a 1 or 0 presence flag, so writer and reader must
 * list fields in exactly the same order.
 */
package com.alnolix.android.device.printer.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Printer extends IInterface {
    void feed(int amount) throws RemoteException;

    int getPaperStatus();

    int getStatus();

    void printBitmap(Bitmap bitmap, PrintOptions printOptions) throws RemoteException;

    void printRawImage(RawImage rawImage, PrintOptions printOptions);

    void printUri(Uri uri, PrintOptions printOptions);

    void printUriWithCallback(Uri uri, String str, OnPrintResultListener onPrintResultListener);

    void registerListener(OnPrintResultListener onPrintResultListener) throws RemoteException;

    void setDensity(int density) throws RemoteException;

    void setMode(int mode);

    /**
     * A service extends Stub and implements the ten Printer methods, and onTransact decodes the
     * transactions a Proxy sends.
     */
    public static abstract class Stub extends Binder implements Printer {
        public Stub() {
            // The descriptor attached here is what asInterface looks up and what every Proxy
            // writes as its interface token.
            attachInterface(this, "com.alnolix.android.device.printer.api.Printer");
        }

        public static Printer asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // When the binder is a Stub in this process, the local object is returned and calls
            // stay plain method calls. Any other binder gets a Proxy.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alnolix.android.device.printer.api.Printer");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof Printer)) {
                return new Proxy(iBinder);
            }
            return (Printer) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the binder's interface transaction: answer with the descriptor
            if (code != 1598968902) {
                // Codes map to methods as follows: 1 printBitmap, 2 printRawImage, 3 printUri, 4
                // setDensity, 5 printUriWithCallback, 6 registerListener, 7 feed, 8
                // getPaperStatus, 9 setMode, 10 getStatus. Any unknown code is passed to
                // Binder.onTransact.
                if (code == 10) {
                    data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                    int status = getStatus();
                    // The exception header must come before the result, because Proxy.getStatus
                    // calls readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                } else if (code != 9) {
                    // These locals start as null, so an object flagged absent with a 0 reaches the
                    // implementation as null.
                    Uri uri = null;
                    PrintOptions printOptions = null;
                    Bitmap bitmap = null;
                    PrintOptions printOptions2 = null;
                    switch (code) {
                        case 1:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            // The bitmap is read before the options because Proxy.printBitmap
                            // writes them in that order. Reading them swapped would misparse the
                            // Parcel.
                            Bitmap sourceBitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : bitmap;
                            if (data.readInt() != 0) {
                                printOptions2 = PrintOptions.CREATOR.createFromParcel(data);
                            }
                            printBitmap(sourceBitmap, printOptions2);
                            reply.writeNoException();
                            return true;
                        case 2:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            // The raw image follows the same presence-flag rule, using the CREATOR
                            // of its own Parcelable class.
                            RawImage sourceImage = data.readInt() != 0 ? RawImage.CREATOR.createFromParcel(data) : null;
                            if (data.readInt() != 0) {
                                printOptions = PrintOptions.CREATOR.createFromParcel(data);
                            }
                            printRawImage(sourceImage, printOptions);
                            reply.writeNoException();
                            return true;
                        case 3:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            Uri sourceUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                            // The options flag is read inside the call but after sourceUri, so the
                            // Uri data is consumed first, mirroring Proxy.printUri.
                            printUri(sourceUri, data.readInt() != 0 ? PrintOptions.CREATOR.createFromParcel(data) : null);
                            reply.writeNoException();
                            return true;
                        case 4:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            // The density is a raw int with no presence flag, since a primitive
                            // cannot be null.
                            setDensity(data.readInt());
                            reply.writeNoException();
                            return true;
                        case 5:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            if (data.readInt() != 0) {
                                uri = Uri.CREATOR.createFromParcel(data);
                            }
                            // Arguments are read in the order Uri flag and Uri, then string, then
                            // binder, which is the order Proxy.printUriWithCallback writes them. A
                            // null binder yields a null listener. A binder from another process
                            // becomes an OnPrintResultListener Proxy, so callbacks made on it
                            // travel back to the caller.
                            printUriWithCallback(uri, data.readString(), OnPrintResultListener.Stub.asInterface(data.readStrongBinder()));
                            reply.writeNoException();
                            return true;
                        case 6:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            // The listener arrives as a live binder, so the implementation can
                            // call it later. A binder local to this process comes back as the
                            // original listener object.
                            registerListener(OnPrintResultListener.Stub.asInterface(data.readStrongBinder()));
                            reply.writeNoException();
                            return true;
                        case 7:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            feed(data.readInt());
                            reply.writeNoException();
                            return true;
                        case 8:
                            data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                            int paperStatus = getPaperStatus();
                            reply.writeNoException();
                            // The status int follows the empty-exception header, which is the
                            // order Proxy.getPaperStatus reads them in.
                            reply.writeInt(paperStatus);
                            return true;
                        default:
                            return super.onTransact(code, data, reply, flags);
                    }
                } else {
                    // Code 9 is handled in its own branch ahead of the switch and reads the single
                    // mode int.
                    data.enforceInterface("com.alnolix.android.device.printer.api.Printer");
                    setMode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            } else {
                // The reply holds only the descriptor string, with no exception header.
                reply.writeString("com.alnolix.android.device.printer.api.Printer");
                return true;
            }
        }

        /**
         * Proxy is the client side, used when the Printer service lives in another process. Each
         * method writes the token, the arguments and the code, sends the transaction
         * synchronously, then reads back either the result or a rethrown exception.
         */
        private static class Proxy implements Printer {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void printBitmap(Bitmap bitmap, PrintOptions printOptions) throws RemoteException {
                // Parcels come from a shared pool and must be recycled. The finally block does so
                // whether or not transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    // A 1 flag followed by the bitmap's own parcel data, or a lone 0 for null,
                    // lets Stub case 1 rebuild null without reading any object data.
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (printOptions != null) {
                        data.writeInt(1);
                        printOptions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A RemoteException from transact, or one rethrown by readException,
                    // propagates to the caller, since this method declares it.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(OnPrintResultListener onPrintResultListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    // asBinder supplies the listener's binder. For a Stub, that is the listener
                    // itself, so the service can call back into this process.
                    data.writeStrongBinder(onPrintResultListener != null ? onPrintResultListener.asBinder() : null);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDensity(int density) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    // The density int is sent as given, with no range check on this side.
                    data.writeInt(density);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void feed(int amount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    // The amount is sent as given, with no range check on this side.
                    data.writeInt(amount);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // The methods below declare no RemoteException, so binder failures are rethrown unchecked.
            @Override
            public void printRawImage(RawImage rawImage, PrintOptions printOptions) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    if (rawImage != null) {
                        data.writeInt(1);
                        // The flag-then-object layout matches Stub case 2, which reads the flag
                        // before calling RawImage.CREATOR.
                        rawImage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (printOptions != null) {
                        data.writeInt(1);
                        printOptions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printUri(Uri uri, PrintOptions printOptions) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (printOptions != null) {
                        data.writeInt(1);
                        printOptions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 3 tells Stub to read the Uri and then the options. Uri.writeToParcel
                    // and Uri.CREATOR handle the Uri encoding.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printUriWithCallback(Uri uri, String str, OnPrintResultListener onPrintResultListener) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // writeString accepts null, so the string needs no presence flag, unlike the
                    // Uri before it.
                    data.writeString(str);
                    data.writeStrongBinder(onPrintResultListener != null ? onPrintResultListener.asBinder() : null);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPaperStatus() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    // The result int is read only after readException confirms the service
                    // returned normally. Reading it first would take the exception header as the
                    // status.
                    return reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMode(int mode) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    data.writeInt(mode);
                    // Code 9 reaches the separate branch of Stub.onTransact that calls setMode.
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.alnolix.android.device.printer.api.Printer");
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    // The order matches getPaperStatus: the exception header first, then the
                    // status int written by Stub case 10.
                    return reply.readInt();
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
