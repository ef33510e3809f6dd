/*
 * Carries an action name, a tid and an extras bundle across Binder calls by packing all three into
 * one Bundle under the keys action, tid and extras. To read from a Parcel, the code first builds
 * an instance with empty strings and then overwrites each field, so a decoded request never holds
 * a null action, tid or extras. Equality and hashing use only action and tid, so two requests that
 * differ only in extras compare equal.
 */
package com.alnolix.service.maintenance;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MaintenanceActionRequest implements Parcelable {

    public static final Parcelable.Creator<MaintenanceActionRequest> CREATOR = new Parcelable.Creator<MaintenanceActionRequest>() {
        @Override
        public MaintenanceActionRequest createFromParcel(Parcel parcel) {
            return new MaintenanceActionRequest(parcel);
        }

        @Override
        public MaintenanceActionRequest[] newArray(int size) {
            return new MaintenanceActionRequest[size];
        }
    };

    public static final Companion companion = new Companion(null);

    private String action;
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
        // A request equals itself. Otherwise the other object must be a MaintenanceActionRequest
        // with an equal action and an equal tid, and two nulls count as equal.
        if (this != other) {
            if ((other instanceof MaintenanceActionRequest)) {
                MaintenanceActionRequest request = (MaintenanceActionRequest) other;
                if (Intrinsics.areEqual(action, request.action) && Intrinsics.areEqual(tid, request.tid)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only action and tid, using 0 for null; for example, a null
        // action with tid "a" gives 0 * 31 + 97 = 97.
        return ((action != null) ? action.hashCode() : 0) * 31 + ((tid != null) ? tid.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MaintenanceActionRequest(action=" + action + ", tid=" + tid + ")";
    }

    /**
     * Throws IllegalStateException when no bundle can be read at the parcel's position. Missing
     * keys fall back to empty strings and to the shared static Bundle.EMPTY rather than null.
     */
    private final Bundle readFromParcel(Parcel parcel) {
        Bundle bundle = parcel.readBundle(MaintenanceActionRequest.class.getClassLoader());
        if (bundle == null) {
            throw new IllegalStateException();
        }
        String action = bundle.getString("action");
        if (action == null) {
            action = "";
        }
        this.action = action;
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
        Bundle bundle = new Bundle();
        // A null action or tid from the two-string constructor is stored as a null value, which
        // readFromParcel then turns into an empty string.
        bundle.putString("action", action);
        bundle.putString("tid", tid);
        Bundle extra = extras;
        bundle.putBundle("extras", extra);
        parcel.writeBundle(bundle);
    }

    public MaintenanceActionRequest() {
        // Mask 3 sets both bits, so action and tid start as empty strings rather than null.
        this(null, null, 3, null);
    }

    public MaintenanceActionRequest(String action, String tid) {
        this.action = action;
        this.tid = tid;
        this.extras = new Bundle();
    }

    // Each set bit in mask replaces the matching argument with an empty string.
    public MaintenanceActionRequest(String str, String str2, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : str, (mask & 2) != 0 ? "" : str2);
    }

    public MaintenanceActionRequest(Parcel parcel) {
        this(null, null, 3, null);
        readFromParcel(parcel);
    }
}
