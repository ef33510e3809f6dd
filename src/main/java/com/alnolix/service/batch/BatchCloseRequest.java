/*
 * Carries a tid string and a set of type strings across a Binder boundary as a Parcelable.
 * Constructors fill in defaults through a bit mask. The Parcel constructor starts from those
 * defaults before reading, so a null string or list in the Parcel leaves the default in place.
 * writeToParcel and readFromParcel must keep the same field order: tid first, then the types as a
 * string list.
 */
package com.alnolix.service.batch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BatchCloseRequest implements Parcelable {
    private String tid;
    private Set types;

    // Mask 3 sets both default bits, so the null arguments are never used: tid becomes "" and
    // types comes from SetsKt.emptySet().
    public BatchCloseRequest() {
        this(null, null, 3, null);
    }

    // Both arguments pass the Kotlin null check, which throws before any field is assigned, so
    // instances built here start with non-null fields.
    public BatchCloseRequest(String tid, Set types) {
        Intrinsics.checkNotNullParameter(tid, "tid");
        Intrinsics.checkNotNullParameter(types, "types");
        this.tid = tid;
        this.types = types;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public BatchCloseRequest(String tid, Set types, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : tid,
                (mask & 2) != 0 ? SetsKt.emptySet() : types);
    }

    // Applies the defaults first so that readFromParcel only overwrites them; the fields end up
    // non-null even when the Parcel holds nulls.
    public BatchCloseRequest(Parcel in) {
        this(null, null, 3, null);
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        final String tid = in.readString();
        this.tid = tid != null ? tid : "";

        // createStringArrayList returns null when a null list was written. toSet drops duplicate
        // entries, so a written list of "a", "a" comes back as a one-element set.
        final ArrayList<String> types = in.createStringArrayList();
        final Set set = types != null ? CollectionsKt.toSet(types) : null;
        this.types = set != null ? set : SetsKt.emptySet();
    }

    public final void setTid(String tid) {
        this.tid = tid;
    }

    public final void setTypes(Set types) {
        this.types = types;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof BatchCloseRequest)
                    || !Intrinsics.areEqual(tid, ((BatchCloseRequest) other).tid)
                    || !Intrinsics.areEqual(types, ((BatchCloseRequest) other).types)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-based combination, with a null field counting as 0. The default
        // instance hashes to 0, because "".hashCode() is 0 and an empty set's hash is 0.
        return (tid != null ? tid.hashCode() : 0) * 31
                + (types != null ? types.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "BatchCloseRequest(tid=" + tid + ", types=" + types + ")";
    }

    // <editor-fold desc=" Parcelable ">

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");

        dest.writeString(tid);
        // A Set has no direct Parcel writer, so it is copied to a list first; the element order in
        // the Parcel follows the set's iteration order.
        dest.writeStringList(CollectionsKt.toList(types));
    }

    // Binder code uses this to rebuild requests; createFromParcel hands off to the Parcel
    // constructor.
    public static final Creator<BatchCloseRequest> CREATOR = new Creator<BatchCloseRequest>() {
        @Override
        public BatchCloseRequest createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new BatchCloseRequest(in);
        }

        @Override
        public BatchCloseRequest[] newArray(int size) {
            return new BatchCloseRequest[size];
        }
    };

    // </editor-fold>

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public static final BatchCloseRequest.Companion Companion = new BatchCloseRequest.Companion(null);
}
