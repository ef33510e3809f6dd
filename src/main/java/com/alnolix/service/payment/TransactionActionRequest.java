/*
 * A transaction request that also carries an optional UUID and can travel through an Android
 * Parcel. The inherited reference, amount, currency, reference id and extras are flattened after
 * the UUID, and readFromParcel restores them in the same order. The no-argument and Parcel
 * constructors start with a null UUID.
 */
package com.alnolix.service.payment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TransactionActionRequest extends AbstractTransactionRequest {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static final Parcelable.Creator<TransactionActionRequest> CREATOR = new Parcelable.Creator<TransactionActionRequest>() {
        @Override
        public TransactionActionRequest createFromParcel(Parcel parcel) {
            return new TransactionActionRequest(parcel);
        }

        @Override
        public TransactionActionRequest[] newArray(int size) {
            return new TransactionActionRequest[size];
        }
    };

    private UUID uuid;

    public final void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public TransactionActionRequest() {
        this(null, 1, null);
    }

    public TransactionActionRequest(Parcel parcel) {
        this(null, 1, null);
        readFromParcel(parcel);
    }

    public TransactionActionRequest(UUID uuid) {
        this.uuid = uuid;
    }

    // Bit 0 of defaults selects a null uuid.
    public TransactionActionRequest(UUID uuid, int defaults, DefaultConstructorMarker marker) {
        this((defaults & 1) != 0 ? null : uuid);
    }

    private final void readFromParcel(Parcel parcel) {
        String string = parcel.readString();
        // The UUID travels as its canonical string, so toString on write and UUID.fromString on
        // read round-trip it. A null string means no UUID.
        this.uuid = string != null ? UUID.fromString(string) : null;
        String string2 = parcel.readString();
        // Null reference and reference id strings are read back as empty strings.
        setReference(string2 == null ? "" : string2);
        // The amount and currency code must be present, because new BigDecimal and
        // Currency.getInstance both throw on a null string. getInstance also rejects codes that
        // are not ISO 4217.
        setAmount(new BigDecimal(parcel.readString()));
        Currency currency = Currency.getInstance(parcel.readString());
        setCurrency(currency);
        String string3 = parcel.readString();
        setReferenceId(string3 == null ? "" : string3);
        // The extras bundle is the last entry, matching writeToParcel.
        setExtraData(parcel.readBundle(Bundle.class.getClassLoader()));
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        UUID uuid = this.uuid;
        // A null UUID is written as a null string so readFromParcel can tell it apart.
        parcel.writeString(uuid != null ? uuid.toString() : null);
        parcel.writeString(getReference());
        parcel.writeString(getAmount().toString());
        parcel.writeString(getCurrency().getCurrencyCode());
        parcel.writeString(getReferenceId());
        parcel.writeBundle(getExtraData());
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
