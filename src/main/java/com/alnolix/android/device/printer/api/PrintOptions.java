/*
 * Holds an immutable pair of int settings, alignment and scaling, that is passed through Parcels
 * to the Printer print calls and compares by value. writeToParcel and the Parcel constructor must
 * keep the same order: alignment, then scaling.
 */
package com.alnolix.android.device.printer.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class PrintOptions implements Parcelable {
    /**
     * CREATOR is the hook Printer.Stub uses to rebuild options from an incoming Parcel.
     */
    public static final Parcelable.Creator<PrintOptions> CREATOR = new Parcelable.Creator<PrintOptions>() {
        @Override
        public PrintOptions createFromParcel(Parcel parcel) {
            return new PrintOptions(parcel);
        }

        @Override
        public PrintOptions[] newArray(int size) {
            return new PrintOptions[size];
        }
    };
    public static final Companion Companion = new Companion();
    private final int alignment;
    private final int scaling;

    public static final class Alignment {
        public static final Alignment instance = new Alignment();

        private Alignment() {
        }
    }

    public static final class Scaling {
        public static final Scaling instance = new Scaling();

        private Scaling() {
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public PrintOptions(int alignment, int scaling) {
        this.alignment = alignment;
        this.scaling = scaling;
    }

    public PrintOptions(Parcel parcel) {
        // Java evaluates arguments left to right, so the first int read becomes alignment and the
        // second becomes scaling, matching writeToParcel.
        this(parcel.readInt(), parcel.readInt());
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
        if (!(obj instanceof PrintOptions)) {
            return false;
        }
        PrintOptions printOptions = (PrintOptions) obj;
        if (this.alignment == printOptions.alignment && this.scaling == printOptions.scaling) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, alignment 1 and scaling 2 give 1*31+2 = 33. Objects that are equal always
        // share a hash, since both methods use only these two fields.
        return (this.alignment * 31) + this.scaling;
    }

    @Override
    public String toString() {
        return "PrintOptions(alignment=" + this.alignment + ", scaling=" + this.scaling + ")";
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.alignment);
        parcel.writeInt(this.scaling);
    }
}
