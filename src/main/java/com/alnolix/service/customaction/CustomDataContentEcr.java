/*
 * Holds one named data entry with a processor name, a name and a content, carried in a Bundle so
 * that it can travel inside the request and response lists. The Parcel constructor sets defaults
 * and then replaces them from the Bundle. name and content go through String.valueOf, so a missing
 * key becomes the text "null", while processorName is read as is and may stay null. equals,
 * hashCode and toString use all three fields.
 */
package com.alnolix.service.customaction;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CustomDataContentEcr implements Parcelable {
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<CustomDataContentEcr> CREATOR = new Parcelable.Creator<CustomDataContentEcr>() {
        @Override // android.os.Parcelable.Creator
        public CustomDataContentEcr createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new CustomDataContentEcr(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public CustomDataContentEcr[] newArray(int size) {
            return new CustomDataContentEcr[size];
        }
    };
    private String content;
    private String name;
    private String processorName;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    /**
     * name and content start empty; processorName has no default and starts null.
     */
    public CustomDataContentEcr() {
        this.name = "";
        this.content = "";
    }

    public CustomDataContentEcr(Parcel parcel) {
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        readFromParcel(parcel);
    }

    private final Bundle readFromParcel(Parcel parcel) {
        Bundle readBundle = parcel.readBundle(CustomDataContentEcr.class.getClassLoader());
        if (readBundle != null) {
            // Read without conversion, so a missing key leaves processorName null.
            this.processorName = readBundle.getString("processorName");
            // String.valueOf turns a missing value into the text "null", so name and content are
            // never null after reading.
            this.name = String.valueOf(readBundle.getString("name"));
            this.content = String.valueOf(readBundle.getString("content"));
            Intrinsics.checkNotNullExpressionValue(readBundle, "parcel.readBundle(javaCl\u2026ion(\"Bundle not present\")");
            return readBundle;
        }
        // A null bundle ends construction with an IllegalStateException.
        throw new IllegalStateException("Bundle not present");
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (!Intrinsics.areEqual(obj, this)) {
            // The three fields are compared null-safely, so two entries with null processor names
            // and equal name and content are equal.
            return (obj instanceof CustomDataContentEcr) && Intrinsics.areEqual(((CustomDataContentEcr) obj).processorName, this.processorName) && Intrinsics.areEqual(((CustomDataContentEcr) obj).name, this.name) && Intrinsics.areEqual(((CustomDataContentEcr) obj).content, this.content);
        }
        return true;
    }

    public int hashCode() {
        return Objects.hash(this.processorName, this.name, this.content);
    }

    public String toString() {
        // A null processorName is left out, while empty name and content still print, for example
        // "\nname=[]\ncontent=[]".
        final StringBuilder sb = new StringBuilder("objRef=[" + super.toString() + ']');
        DataContentFieldAppender appender = new DataContentFieldAppender(sb);
        appender.appendField(this.processorName, "processorName");
        appender.appendField(this.name, "name");
        appender.appendField(this.content, "content");
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        Bundle bundle = new Bundle();
        // putString accepts null, so a null processorName is written and later read back as null.
        bundle.putString("processorName", this.processorName);
        bundle.putString("name", this.name);
        bundle.putString("content", this.content);
        parcel.writeBundle(bundle);
    }
}
