package com.ixrivik.core.receipt;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels carry the ordinal, so the constant order is the wire format: reordering or inserting a
 * constant changes what earlier written values decode to.
 */
public enum WeightAttribute implements Parcelable
{
    xlight,
    light,
    normal,
    bold,
    xbold;

    /**
     * No range check here; an index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static WeightAttribute fromIndex(int index) {
        return values()[index];
    }

    public int getIndex() {
        return this.ordinal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getIndex());
    }

    public static final Parcelable.Creator<WeightAttribute> CREATOR = new Parcelable.Creator<WeightAttribute>() {
        @Override
        public WeightAttribute createFromParcel(Parcel in) {
            int index = in.readInt();
            // Checked first so a bad index surfaces as BadParcelableException rather than an array
            // index error.
            if (index < 0 || index >= WeightAttribute.values().length) {
                throw new BadParcelableException("Invalid WeightAttribute index: " + index);
            }
            return WeightAttribute.fromIndex(index);
        }

        @Override
        public WeightAttribute[] newArray(int size) {
            return new WeightAttribute[size];
        }
    };
}
