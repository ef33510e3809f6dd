/*
 * Holds an immutable description of a printer's hardware features, three boolean flags and a pixel
 * width, which can cross binder in a Parcel and compares by value. Each boolean travels as one
 * byte, 1 for true and 0 for false, followed by the width int. The Parcel constructor reads them
 * back in that same order.
 */
package com.alnolix.android.device.printer.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class PrinterCapabilities implements Parcelable {
    public static final Parcelable.Creator<PrinterCapabilities> CREATOR = new Parcelable.Creator<PrinterCapabilities>() {
        @Override
        public PrinterCapabilities createFromParcel(Parcel parcel) {
            return new PrinterCapabilities(parcel);
        }

        @Override
        public PrinterCapabilities[] newArray(int size) {
            return new PrinterCapabilities[size];
        }
    };

    public static final Companion Companion = new Companion();
    private final boolean noPaperDetection;
    private final boolean openedDetection;
    private final boolean paperCutter;
    private final int pixelWidth;

    public static final class Companion {
        private Companion() {
        }
    }

    public PrinterCapabilities(Parcel parcel) {
        // Any nonzero byte reads as true. Arguments evaluate left to right, so the bytes fill
        // noPaperDetection, openedDetection and paperCutter in the order they were written.
        this(parcel.readByte() != 0, parcel.readByte() != 0, parcel.readByte() != 0, parcel.readInt());
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrinterCapabilities)) {
            return false;
        }
        PrinterCapabilities printerCapabilities = (PrinterCapabilities) obj;
        if (this.noPaperDetection == printerCapabilities.noPaperDetection && this.openedDetection == printerCapabilities.openedDetection && this.paperCutter == printerCapabilities.paperCutter && this.pixelWidth == printerCapabilities.pixelWidth) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each boolean counts as 1 or 0 in the usual multiply-by-31 chain. For example, true,
        // false, true and width 384 give ((31+0)*31+1)*31+384 = 30206.
        int result = (this.noPaperDetection ? 1 : 0) * 31;
        result = (result + (this.openedDetection ? 1 : 0)) * 31;
        return (result + (this.paperCutter ? 1 : 0)) * 31 + this.pixelWidth;
    }

    @Override
    public String toString() {
        return "PrinterCapabilities(noPaperDetection=" + this.noPaperDetection + ", openedDetection=" + this.openedDetection + ", paperCutter=" + this.paperCutter + ", pixelWidth=" + this.pixelWidth + ")";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // The three bytes must come before the int and stay in this order. Otherwise the Parcel
        // constructor would assign flags and width to the wrong fields.
        parcel.writeByte(this.noPaperDetection ? (byte) 1 : 0);
        parcel.writeByte(this.openedDetection ? (byte) 1 : 0);
        parcel.writeByte(this.paperCutter ? (byte) 1 : 0);
        parcel.writeInt(this.pixelWidth);
    }

    public PrinterCapabilities(boolean noPaperDetection, boolean openedDetection, boolean paperCutter, int pixelWidth) {
        this.noPaperDetection = noPaperDetection;
        this.openedDetection = openedDetection;
        this.paperCutter = paperCutter;
        this.pixelWidth = pixelWidth;
    }
}
