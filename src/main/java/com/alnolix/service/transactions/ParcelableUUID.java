/*
 * Wraps a java.util.UUID so it can cross a Binder call, which is the form TransactionLogService
 * uses to name a transaction. The value travels as its canonical string. writeToParcel writes it,
 * and the CREATOR rebuilds it through the parcel constructor, which reads it back with
 * UUID.fromString. Equality and hashing depend on the wrapped UUID alone.
 */
package com.alnolix.service.transactions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ParcelableUUID implements Parcelable {
    public static final Parcelable.Creator<ParcelableUUID> CREATOR = new Parcelable.Creator<ParcelableUUID>() {
        @Override
        public ParcelableUUID createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ParcelableUUID(parcel);
        }

        @Override
        public ParcelableUUID[] newArray(int size) {
            return new ParcelableUUID[size];
        }
    };
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    private UUID uuid;

    /**
     * Passes mask 1, so an instance built with no argument holds a fresh random UUID.
     */
    public ParcelableUUID() {
        this((UUID) null, 1, (DefaultConstructorMarker) null);
    }

    public ParcelableUUID(Parcel parcel) {
        // Starts from the random UUID of the no-argument form, then replaces it with the value
        // read from the parcel.
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        readFromParcel(parcel);
    }

    public ParcelableUUID(UUID uuid) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        this.uuid = uuid;
    }

    // Bit 0 of the mask replaces the given UUID with a random one.
    public ParcelableUUID(UUID uuid, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? UUID.randomUUID() : uuid);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private final void readFromParcel(Parcel parcel) {
        // A string that is not in UUID form makes fromString throw IllegalArgumentException, so
        // the reader must see exactly what writeToParcel wrote.
        UUID fromString = UUID.fromString(parcel.readString());
        Intrinsics.checkNotNullExpressionValue(fromString, "UUID.fromString(readString())");
        this.uuid = fromString;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.uuid.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof ParcelableUUID) && Intrinsics.areEqual(this.uuid, ((ParcelableUUID) obj).uuid);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null uuid hashes to 0, which matches equals, where two null uuids count as equal.
        UUID uuid = this.uuid;
        if (uuid != null) {
            return uuid.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "ParcelableUUID(uuid=" + this.uuid + ")";
    }
}
