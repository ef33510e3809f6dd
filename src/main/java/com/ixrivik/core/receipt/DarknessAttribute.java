/*
 * Lists five darkness levels from xlight to xdark and parcels each as its ordinal int, which
 * CREATOR range-checks before turning it back into a constant.
 */
package com.ixrivik.core.receipt;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public enum DarknessAttribute implements Parcelable
{
    xlight,
    light,
    normal,
    dark,
    xdark;

    /**
     * Direct array lookup: only 0 to 4 are valid, and anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DarknessAttribute fromIndex(int index) {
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
        // normal goes out as 2, so the parcel format and the enum order must stay in step.
        dest.writeInt(getIndex());
    }

    public static final Parcelable.Creator<DarknessAttribute> CREATOR = new Parcelable.Creator<DarknessAttribute>() {
        @Override
        public DarknessAttribute createFromParcel(Parcel in) {
            int index = in.readInt();
            if (index < 0 || index >= DarknessAttribute.values().length) {
                throw new BadParcelableException("Invalid DarknessAttribute index: " + index);
            }
            return DarknessAttribute.fromIndex(index);
        }

        @Override
        public DarknessAttribute[] newArray(int size) {
            return new DarknessAttribute[size];
        }
    };
}
