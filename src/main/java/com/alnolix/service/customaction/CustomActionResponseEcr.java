/*
 * Carries a response made of a processor name and a list of data entries across a Binder call as a
 * Parcelable, stored in one Bundle under fixed keys. Unlike the request, processorName has no
 * default and is read without conversion. It can therefore be null when the object is created,
 * written and read back, and toString then leaves it out. The Parcel constructor sets the default
 * list first and then overwrites both fields from the Bundle.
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

public final class CustomActionResponseEcr implements Parcelable {
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<CustomActionResponseEcr> CREATOR = new Parcelable.Creator<CustomActionResponseEcr>() {
        @Override // android.os.Parcelable.Creator
        public CustomActionResponseEcr createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new CustomActionResponseEcr(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CustomActionResponseEcr[] newArray(int size) {
            return new CustomActionResponseEcr[size];
        }
    };
    private List<CustomDataContentEcr> data;
    private String processorName;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    /**
     * Only data gets a default here; processorName stays null until it is read from a parcel.
     */
    public CustomActionResponseEcr() {
        this.data = CollectionsKt.emptyList();
    }

    public CustomActionResponseEcr(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        readFromParcel(parcel);
    }

    private final Bundle readFromParcel(Parcel parcel) {
        Bundle readBundle = parcel.readBundle(CustomActionResponseEcr.class.getClassLoader());
        if (readBundle != null) {
            // With no String.valueOf, a missing key leaves processorName null rather than the text
            // "null".
            this.processorName = readBundle.getString("processorName");
            List<CustomDataContentEcr> parcelableArrayList = readBundle.getParcelableArrayList("data");
            // A missing list becomes an empty list, so data is never null after reading.
            if (parcelableArrayList == null) {
                parcelableArrayList = CollectionsKt.emptyList();
            }
            this.data = parcelableArrayList;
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
            // Two responses are equal when both processor names are null or equal and their lists
            // hold equal entries in the same order.
            return (obj instanceof CustomActionResponseEcr) && Intrinsics.areEqual(((CustomActionResponseEcr) obj).processorName, this.processorName) && Intrinsics.areEqual(((CustomActionResponseEcr) obj).data, this.data);
        }
        return true;
    }

    public int hashCode() {
        return Objects.hash(this.processorName, this.data);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder("objRef=[" + super.toString() + ']');
        // The processor name line appears only when it is non-null. The data entries follow, one
        // after each newline.
        new ResponseFieldAppender(sb).appendField(this.processorName, "processorName");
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
        // The list is copied into an ArrayList, as putParcelableArrayList requires one.
        bundle.putParcelableArrayList("data", new ArrayList<>(this.data));
        parcel.writeBundle(bundle);
    }
}
