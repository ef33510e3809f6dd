/*
 * A Parcelable transaction request with no fields of its own. It flattens the inherited reference,
 * amount, currency, reference id and extras bundle into a Parcel and restores them in the same
 * order. The Parcel constructor runs the empty constructor first and then reads the fields.
 */
package com.alnolix.service.payment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Currency;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TransactionRequest extends AbstractTransactionRequest {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static final Parcelable.Creator<TransactionRequest> CREATOR = new Parcelable.Creator<TransactionRequest>() {
        @Override
        public TransactionRequest createFromParcel(Parcel parcel) {
            return new TransactionRequest(parcel);
        }

        @Override
        public TransactionRequest[] newArray(int size) {
            return new TransactionRequest[size];
        }
    };

    private final void readFromParcel(Parcel parcel) {
        String string = parcel.readString();
        // A null reference or reference id read back from the parcel becomes an empty string.
        setReference(string == null ? "" : string);
        // The amount and currency code must be non-null, since BigDecimal's constructor and
        // Currency.getInstance throw otherwise.
        setAmount(new BigDecimal(parcel.readString()));
        Currency currency = Currency.getInstance(parcel.readString());
        setCurrency(currency);
        String string2 = parcel.readString();
        setReferenceId(string2 == null ? "" : string2);
        setExtraData(parcel.readBundle(Bundle.class.getClassLoader()));
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must stay identical to readFromParcel, because the parcel has no field tags to
        // recover from a mismatch.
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

    public TransactionRequest(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public TransactionRequest() {
    }
}
