/*
 * Describes one batch as a type string, an optional number and an int state, and moves it across
 * Binder as a Parcelable. The Parcel constructor applies all three defaults, then readFromParcel
 * overwrites type, number and state in the order writeToParcel wrote them. Only type is
 * null-checked in the main constructor, so number may stay null.
 */
package com.alnolix.service.batch;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BatchInfo implements Parcelable {

    @BatchType.Type
    private String type;
    private String number;
    @BatchState.State
    private int state;

    public BatchInfo() {
        // Mask 7 sets all three default bits: type "com.alnolix.payment.batch.type.BATCH", number
        // null, state 2.
        this(null, null, 0, 7, null);
    }

    public BatchInfo(@BatchType.Type String type, String number, @BatchState.State int state) {
        Intrinsics.checkNotNullParameter(type, "_type");
        this.type = type;
        this.number = number;
        this.state = state;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public BatchInfo(String type, String number, int state, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "com.alnolix.payment.batch.type.BATCH" : type, (mask & 2) != 0 ? null : number, (mask & 4) != 0 ? 2 : state);
    }

    public BatchInfo(Parcel parcel) {
        this(null, null, 0, 7, null);
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        final String type = parcel.readString();
        // A null type read back falls back to the same default the mask constructor uses, so type
        // stays non-null.
        this.type = type != null ? type : "com.alnolix.payment.batch.type.BATCH";

        // number is taken as written, so a null number round-trips as null.
        this.number = parcel.readString();

        // This must stay the last read, because writeInt(state) is the last write.
        this.state = parcel.readInt();
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof BatchInfo)
                    || !Intrinsics.areEqual(type, ((BatchInfo) other).type)
                    || !Intrinsics.areEqual(number, ((BatchInfo) other).number)
                    || state != ((BatchInfo) other).state) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Nested 31-based hash with a null field counting as 0. For a type hash h, a null number
        // and state 2 the result is (h*31 + 0)*31 + 2.
        return ((type != null ? type.hashCode() : 0) * 31
                + (number != null ? number.hashCode() : 0)) * 31 + state;
    }

    @Override
    public String toString() {
        // The labels print as _type, _number and _state, which differ from the field names.
        return "BatchInfo(_type=" + type + ", _number=" + number + ", _state=" + state + ")";
    }

    // <editor-fold desc=" Parcelable ">

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");

        parcel.writeString(type);

        parcel.writeString(number);

        parcel.writeInt(state);
    }

    public static final Creator<BatchInfo> CREATOR = new Creator<BatchInfo>() {
        @Override
        public BatchInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");

            return new BatchInfo(parcel);
        }

        @Override
        public BatchInfo[] newArray(int size) {
            return new BatchInfo[size];
        }
    };

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public static final BatchInfo.Companion Companion = new BatchInfo.Companion(null);
}
