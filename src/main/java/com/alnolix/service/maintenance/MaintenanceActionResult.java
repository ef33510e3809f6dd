/*
 * Carries a tid and an extras bundle across Binder calls as one Bundle under the keys tid and
 * extras, in the same way as the request type but without an action. Equality and hashing depend
 * on tid alone, so results that differ only in extras are equal.
 */
package com.alnolix.service.maintenance;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MaintenanceActionResult implements Parcelable {

    public static final Parcelable.Creator<MaintenanceActionResult> CREATOR = new Parcelable.Creator<MaintenanceActionResult>() {
        @Override
        public MaintenanceActionResult createFromParcel(Parcel parcel) {
            return new MaintenanceActionResult(parcel);
        }

        @Override
        public MaintenanceActionResult[] newArray(int size) {
            return new MaintenanceActionResult[size];
        }
    };

    public static final Companion companion = new Companion(null);

    private Bundle extras;
    private String tid;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof MaintenanceActionResult) || !Intrinsics.areEqual(tid, ((MaintenanceActionResult) other).tid)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only tid, with 0 for null.
        return tid != null ? tid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MaintenanceActionResult(tid=" + tid + ")";
    }

    /**
     * Throws IllegalStateException when no bundle can be read. A missing tid becomes an empty
     * string, and missing extras become the shared static Bundle.EMPTY.
     */
    private final Bundle readFromParcel(Parcel parcel) {
        Bundle bundle = parcel.readBundle(MaintenanceActionResult.class.getClassLoader());
        if (bundle == null) {
            throw new IllegalStateException();
        }
        String tid = bundle.getString("tid");
        if (tid == null) {
            tid = "";
        }
        this.tid = tid;
        Bundle extra = bundle.getBundle("extras");
        if (extra == null) {
            extra = Bundle.EMPTY;
        }
        this.extras = extra;
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The keys written here must match the ones readFromParcel reads; flags is ignored.
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        Bundle extra = extras;
        bundle.putBundle("extras", extra);
        parcel.writeBundle(bundle);
    }

    public MaintenanceActionResult() {
        // Passes null with mask 1, so the no-argument result has an empty tid and a fresh empty
        // extras bundle.
        this(null, 1, null);
    }

    public MaintenanceActionResult(String str) {
        this.tid = str;
        this.extras = new Bundle();
    }

    // A set bit 1 in mask replaces the tid with an empty string.
    public MaintenanceActionResult(String str, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : str);
    }

    public MaintenanceActionResult(Parcel parcel) {
        // Starts from an empty tid and new extras, which readFromParcel then overwrites.
        this(null, 1, null);
        readFromParcel(parcel);
    }
}
