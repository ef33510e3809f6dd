/*
 * Defines a binder client for a printer service, together with the two parcelable types exchanged
 * with it. The proxy writes an interface token and a PrinterConfig into a Parcel and sends
 * transaction 1 (queryStatus) or 2 (printBatch). It then checks the reply for a remote exception
 * before reading results back, and recycles both parcels in finally. queryStatus is in-out: the
 * config is overwritten from the reply, and its version is reconciled with the version the proxy
 * stamps on each request. Each parcelable's writer and reader must keep the same field order,
 * since a parcel carries no field names.
 */
package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The nested proxy implements both methods. printBatch declares no RemoteException, so the proxy
 * rethrows failures unchecked.
 */
interface PrinterServiceInterface extends IInterface {
    /**
     * Sends the config to the service and reads the reply back into it.
     */
    void queryStatus(PrinterConfig config) throws RemoteException;

    /**
     * Sends the config and a typed list to the service.
     * Returns the int from the reply.
     */
    int printBatch(PrinterConfig config, java.util.List lines);

    /**
     * Parcelable config object passed to/from the printer service.
     */
    final class PrinterConfig implements Parcelable {
        /**
         * Stamped by the proxy before each call and reconciled after queryStatus. It is private,
         * but the proxy nested in the same interface can still write it.
         */
        private int version;
        int marginLeft;
        int marginTop;
        int marginRight;
        String deviceName = null;
        int mode = 0;
        int speed = 0;
        int dpi = 0;
        int copies = 0;
        int quality;
        int orientation;
        int density;

        /**
         * Builds instances through readFromParcel, the same reader queryStatus uses on the reply.
         */
        static final Creator CREATOR = new Creator() {
            @Override
            public PrinterConfig createFromParcel(Parcel source) {
                PrinterConfig config = new PrinterConfig();
                config.readFromParcel(source);
                return config;
            }

            @Override
            public PrinterConfig[] newArray(int size) {
                return new PrinterConfig[size];
            }
        };

        PrinterConfig() {
        }

        /**
         * Reads the twelve fields in exactly the order writeToParcel writes them. Changing one
         * side without the other shifts every later field.
         */
        void readFromParcel(Parcel parcel) {
            version = parcel.readInt();
            marginLeft = parcel.readInt();
            marginTop = parcel.readInt();
            marginRight = parcel.readInt();
            deviceName = parcel.readString();
            mode = parcel.readInt();
            speed = parcel.readInt();
            dpi = parcel.readInt();
            copies = parcel.readInt();
            quality = parcel.readInt();
            orientation = parcel.readInt();
            density = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(version);
            dest.writeInt(marginLeft);
            dest.writeInt(marginTop);
            dest.writeInt(marginRight);
            dest.writeString(deviceName);
            dest.writeInt(mode);
            dest.writeInt(speed);
            dest.writeInt(dpi);
            dest.writeInt(copies);
            dest.writeInt(quality);
            dest.writeInt(orientation);
            dest.writeInt(density);
        }
    }

    /**
     * Parcelable item with text, flags and an optional bitmap.
     */
    final class PrinterStatus2 implements Parcelable {
        String label;
        private int status;
        String detail = null;
        boolean inkLow = false;
        boolean paperOut = false;
        boolean coverOpen = false;
        boolean offline = false;
        boolean busy = false;
        Bitmap thumbnail = null;
        int pageCount = 0;

        /**
         * Decodes the layout writeToParcel produces: status, two strings, five flags as ints where
         * any nonzero value is true, a presence int followed by the bitmap only when nonzero, then
         * pageCount.
         */
        static final Parcelable.Creator CREATOR = new Creator() {
            @Override
            public PrinterStatus2 createFromParcel(Parcel source) {
                PrinterStatus2 endCap = new PrinterStatus2();
                endCap.status = source.readInt();
                endCap.label = source.readString();
                endCap.detail = source.readString();
                endCap.inkLow = source.readInt() != 0;
                endCap.paperOut = source.readInt() != 0;
                endCap.coverOpen = source.readInt() != 0;
                endCap.offline = source.readInt() != 0;
                endCap.busy = source.readInt() != 0;

                if (source.readInt() != 0) {
                    endCap.thumbnail = Bitmap.CREATOR.createFromParcel(source);
                }

                endCap.pageCount = source.readInt();
                return endCap;
            }

            @Override
            public PrinterStatus2[] newArray(int size) {
                return new PrinterStatus2[size];
            }
        };

        PrinterStatus2() {
        }

        /** Populate from a PrintLine. */
        PrinterStatus2(PrintLine line) {
            // status is not copied and stays 0.
            label = line.text;
            detail = line.label;
            inkLow = line.hidden;
            paperOut = line.disabled;
            coverOpen = line.centered;
            offline = line.bold;
            busy = line.italic;
            thumbnail = line.image;
            pageCount = line.width;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(status);
            dest.writeString(label);
            dest.writeString(detail);
            dest.writeInt(inkLow ? 1 : 0);
            dest.writeInt(paperOut ? 1 : 0);
            dest.writeInt(coverOpen ? 1 : 0);
            dest.writeInt(offline ? 1 : 0);
            dest.writeInt(busy ? 1 : 0);

            // A 0 or 1 marker comes before the optional bitmap so the reader knows whether to
            // decode one.
            if (thumbnail == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                thumbnail.writeToParcel(dest, flags);
            }

            dest.writeInt(pageCount);
        }
    }

    /**
     * Binder stub; asInterface always wraps the binder in a proxy.
     */
    abstract class PrinterServiceStub extends Binder implements PrinterServiceInterface {
        /**
         * Client side: holds the remote binder and a negotiated version that persists across calls
         * on the same proxy.
         */
        private static class PrinterServiceProxy implements PrinterServiceInterface {
            private IBinder remote;
            /**
             * The version this proxy stamps on requests. It starts at 1 and can only drop, through
             * queryStatus.
             */
            private int version = 1;

            PrinterServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void queryStatus(PrinterConfig config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("PrinterService");
                    config.version = version;
                    config.writeToParcel(data, 0);
                    remote.transact(1, data, reply, 0);
                    // Throws if the service reported an exception, before any result is read.
                    reply.readException();
                    config.readFromParcel(reply);

                    // Version negotiation
                    if (config.version < version) {
                        // Example: with the proxy at 1, a reply with version 0 leaves the proxy at
                        // 0 for all later calls.
                        version = config.version;
                    } else if (config.version > version) {
                        // A newer reply version is clamped, so the caller's config never shows
                        // more than the proxy supports; with the proxy at 1 and a reply of 3,
                        // config.version becomes 1.
                        config.version = version;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int printBatch(PrinterConfig config, java.util.List lines) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken("PrinterService");
                        config.version = version;
                        config.writeToParcel(data, 0);
                        // Written with writeTypedList after the config, so each list element must
                        // be a Parcelable.
                        data.writeTypedList(lines);
                        remote.transact(2, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    // Any failure, including RemoteException, is rethrown unchecked because
                    // printBatch declares no exceptions.
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows any throwable without declaring it
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        /**
         * Returns a PrinterServiceProxy wrapping the given binder, or null if binder is null.
         */
        public static PrinterServiceInterface asInterface(IBinder binder) {
            return binder == null ? null : new PrinterServiceProxy(binder);
        }
    }
}
