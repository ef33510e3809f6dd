/*
 * Carries a request made of a processor name, an action, a tid and a list of data entries across a
 * Binder call as a Parcelable. writeToParcel packs the four fields into one Bundle under fixed
 * keys, and readFromParcel reads the same keys back, so the key strings in both methods must stay
 * identical. The Parcel constructor first runs the no-argument constructor to set defaults, then
 * overwrites them from the Bundle. equals, hashCode and toString all use the same four fields.
 */
package com.alnolix.service.customaction;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CustomActionRequestEcr implements Parcelable {
    public static final Companion Companion = new Companion(null);
    /**
     * CustomActionService.Stub.onTransact uses this creator to rebuild a request when the marker
     * int before it is nonzero.
     */
    public static final Parcelable.Creator<CustomActionRequestEcr> CREATOR = new Parcelable.Creator<CustomActionRequestEcr>() {
        @Override // android.os.Parcelable.Creator
        public CustomActionRequestEcr createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new CustomActionRequestEcr(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CustomActionRequestEcr[] newArray(int size) {
            return new CustomActionRequestEcr[size];
        }
    };
    private String action;
    private List<CustomDataContentEcr> data;
    private String processorName;
    private String tid;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    /**
     * Every field starts non-null: three empty strings and an immutable empty list, so a new
     * request writes empty strings rather than nulls.
     */
    public CustomActionRequestEcr() {
        this.processorName = "";
        this.action = "";
        this.tid = "";
        this.data = CollectionsKt.emptyList();
    }

    public CustomActionRequestEcr(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        readFromParcel(parcel);
    }

    /**
     * The returned Bundle is ignored by the constructor. A parcel holding a null bundle ends in
     * IllegalStateException, so construction fails rather than leaving the defaults in place.
     */
    private final Bundle readFromParcel(Parcel parcel) {
        Bundle readBundle = parcel.readBundle(CustomActionRequestEcr.class.getClassLoader());
        if (readBundle != null) {
            // getString gives null for a missing key, and String.valueOf turns that into the
            // four-letter text "null", so these three fields are never null after reading.
            this.processorName = String.valueOf(readBundle.getString("processorName"));
            this.action = String.valueOf(readBundle.getString("action"));
            this.tid = String.valueOf(readBundle.getString("tid"));
            // A missing list is replaced by an empty list, so data is never null after reading.
            List<CustomDataContentEcr> parcelableArrayList = readBundle.getParcelableArrayList("data");
            this.data = parcelableArrayList == null ? CollectionsKt.emptyList() : parcelableArrayList;
            Intrinsics.checkNotNullExpressionValue(readBundle, "parcel.readBundle(javaCl\u2026ion(\"Bundle not present\")");
            return readBundle;
        }
        throw new IllegalStateException("Bundle not present");
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (!Intrinsics.areEqual(obj, this)) {
            // The lists are compared with List.equals, so the entries must match in order, each
            // one by CustomDataContentEcr.equals.
            return (obj instanceof CustomActionRequestEcr) && Intrinsics.areEqual(((CustomActionRequestEcr) obj).processorName, this.processorName) && Intrinsics.areEqual(((CustomActionRequestEcr) obj).action, this.action) && Intrinsics.areEqual(((CustomActionRequestEcr) obj).tid, this.tid) && Intrinsics.areEqual(((CustomActionRequestEcr) obj).data, this.data);
        }
        return true;
    }

    public int hashCode() {
        return Objects.hash(this.processorName, this.action, this.tid, this.data);
    }

    public String toString() {
        // The text starts with Object's identity form, then one line per field. Only null values
        // are skipped, so with processorName "P" and the other fields at their defaults the result
        // ends "\nprocessorName=[P]\naction=[]\ntid=[]".
        final StringBuilder sb = new StringBuilder("objRef=[" + super.toString() + ']');
        RequestFieldAppender appender = new RequestFieldAppender(sb);
        appender.appendField(this.processorName, "processorName");
        appender.appendField(this.action, "action");
        appender.appendField(this.tid, "tid");
        // Each data entry adds its own multi-line toString after a newline.
        for (Object obj : this.data) {
            sb.append("\n");
            sb.append(obj);
        }
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        Bundle bundle = new Bundle();
        bundle.putString("processorName", this.processorName);
        bundle.putString("action", this.action);
        bundle.putString("tid", this.tid);
        // The list is copied because putParcelableArrayList takes an ArrayList, while data may be
        // the immutable empty list or some other List type.
        bundle.putParcelableArrayList("data", new ArrayList<>(this.data));
        parcel.writeBundle(bundle);
    }
}
