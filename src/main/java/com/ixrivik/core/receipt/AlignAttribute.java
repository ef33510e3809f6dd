/*
 * Lists three alignments, left, center and right, and parcels each as its ordinal int, which
 * CREATOR range-checks before mapping it back to a constant.
 */
package com.ixrivik.core.receipt;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public enum AlignAttribute implements Parcelable
{
    left,
    center,
    right;

    /**
     * Looks up values() directly, so only 0, 1 and 2 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static AlignAttribute fromIndex(int index) {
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
        // right is written as 2, so the order of the constants is the wire format.
        dest.writeInt(getIndex());
    }

    public static final Parcelable.Creator<AlignAttribute> CREATOR = new Parcelable.Creator<AlignAttribute>() {
        @Override
        public AlignAttribute createFromParcel(Parcel in) {
            int index = in.readInt();
            if (index < 0 || index >= AlignAttribute.values().length) {
                throw new BadParcelableException("Invalid AlignAttribute index: " + index);
            }
            return AlignAttribute.fromIndex(index);
        }

        @Override
        public AlignAttribute[] newArray(int size) {
            return new AlignAttribute[size];
        }
    };
}
