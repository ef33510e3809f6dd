/*
 * Carries a terminal identifier and an optional business name across Android process boundaries as
 * a Parcelable value. Both fields go into a Parcel and come back out in the same fixed order.
 * Equality, hashing and the text form all cover exactly these two fields. The no-argument and
 * Parcel constructors first go through the defaults constructor, so the tid starts as an empty
 * string and the business name as null.
 */
package com.alnolix.service.payment;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TidInfo implements Parcelable {
    private String tid;
    private String businessName;
    public static final TidInfo.Companion companion = new TidInfo.Companion((DefaultConstructorMarker) null);
    /**
     * Rebuilds instances for the Android Parcelable machinery, and each parcel is decoded by the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<TidInfo> CREATOR = new Parcelable.Creator<TidInfo>() {
        @Override
        public TidInfo createFromParcel(Parcel in) {
            return new TidInfo(in);
        }

        @Override
        public TidInfo[] newArray(int size) {
            return new TidInfo[size];
        }
    };

    public TidInfo() {
        this(null, null, 3, null);
    }

    public TidInfo(Parcel in) {
        // Defaults are set first so both fields hold values before the parcel overwrites them.
        this(null, null, 3, null);
        readFromParcel(in);
    }

    public TidInfo(String tid, String businessName) {
        this.tid = tid;
        this.businessName = businessName;
    }

    // Bit 0 of defaults selects an empty tid, bit 1 a null business name.
    public TidInfo(String tid, String businessName, int defaults, DefaultConstructorMarker marker) {
        this((defaults & 1) != 0 ? "" : tid, (defaults & 2) != 0 ? null : businessName);
    }

    private final void readFromParcel(Parcel parcel) {
        String readTid = parcel.readString();
        // A null tid in the parcel becomes an empty string, while a null business name stays null.
        this.tid = readTid == null ? "" : readTid;
        this.businessName = parcel.readString();
    }

    public final String getTid() {
        return this.tid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TidInfo) {
                TidInfo info = (TidInfo) other;
                if (Intrinsics.areEqual(this.tid, info.tid) && Intrinsics.areEqual(this.businessName, info.businessName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String tid = this.tid;
        // Example: tid "A" (hash 65) with a null business name gives 65 * 31 + 0 = 2015.
        int result = (tid != null ? tid.hashCode() : 0) * 31;
        String businessName = this.businessName;
        return result + (businessName != null ? businessName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "TidInfo(tid=" + this.tid + ", businessName=" + this.businessName + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel, with the tid first and then the business
        // name.
        dest.writeString(this.tid);
        dest.writeString(this.businessName);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
