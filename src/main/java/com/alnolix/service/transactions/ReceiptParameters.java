/*
 * Carries the arguments of a receipt print request across Binder: a tid string, a receipt type
 * string and an extras Bundle, each of which may be null. writeToParcel does not write the fields
 * one by one; it packs all three into one Bundle under fixed keys, and the parcel constructor
 * unpacks that Bundle. Both sides must therefore agree on those key strings. Equality, hashing and
 * toString cover all three fields.
 */
package com.alnolix.service.transactions;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ReceiptParameters implements Parcelable {
    public static final Parcelable.Creator<ReceiptParameters> CREATOR = new Parcelable.Creator<ReceiptParameters>() {
        @Override
        public ReceiptParameters createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new ReceiptParameters(in);
        }

        @Override
        public ReceiptParameters[] newArray(int size) {
            return new ReceiptParameters[size];
        }
    };
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    private Bundle extras;
    private String receiptType;
    private String tid;

    public ReceiptParameters() {
        // Mask 7 sets bits 0, 1 and 2, so all three fields start as null.
        this((String) null, (String) null, (Bundle) null, 7, (DefaultConstructorMarker) null);
    }

    public ReceiptParameters(Parcel parcel) {
        // The fields start as null and are then filled from the parcel; a key missing from the
        // bundle leaves its field null.
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        readFromParcel(parcel);
    }

    public ReceiptParameters(String tid, String receiptType, Bundle extras) {
        this.tid = tid;
        this.receiptType = receiptType;
        this.extras = extras;
    }

    // Each set bit of the mask replaces the matching argument with null.
    public ReceiptParameters(String tid, String receiptType, Bundle extras, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : tid, (i & 2) != 0 ? null : receiptType, (i & 4) != 0 ? null : extras);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private final void readFromParcel(Parcel parcel) {
        // Bundle's own class loader is used to unpack the outer bundle, and a null result fails
        // with IllegalStateException rather than yielding empty parameters.
        Bundle readBundle = parcel.readBundle(Bundle.class.getClassLoader());
        if (readBundle != null) {
            Intrinsics.checkNotNullExpressionValue(readBundle, "readBundle(Bundle::class\u2026n(\"Parameters not found\")");
            this.tid = readBundle.getString("extra_tid");
            this.receiptType = readBundle.getString("extra_receipt_type");
            this.extras = readBundle.getBundle("extra_extras_bundle");
            return;
        }
        throw new IllegalStateException("Parameters not found");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // The keys written here must match the ones read in readFromParcel; null values are stored
        // as they are.
        Bundle bundle = new Bundle();
        bundle.putString("extra_tid", this.tid);
        bundle.putString("extra_receipt_type", this.receiptType);
        bundle.putBundle("extra_extras_bundle", this.extras);
        parcel.writeBundle(bundle);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal;
        if (this != obj) {
            if (obj instanceof ReceiptParameters) {
                ReceiptParameters receiptParameters = (ReceiptParameters) obj;
                // Each field is compared with null-aware equality, so two null fields count as
                // equal.
                if (Intrinsics.areEqual((Object) this.tid, (Object) receiptParameters.tid)) {
                    if (Intrinsics.areEqual((Object) this.receiptType, (Object) receiptParameters.receiptType)) {
                        if (Intrinsics.areEqual((Object) this.extras, (Object) receiptParameters.extras)) {
                            equal = true;
                            return equal;
                        }
                    }
                }
            }
            equal = false;
            return equal;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int tidHash;
        int typeHash;
        String tid = this.tid;
        int extrasHash = 0;
        if (tid != null) {
            tidHash = tid.hashCode();
        } else {
            tidHash = 0;
        }
        // Combines as 31 * (31 * tidHash + typeHash) + extrasHash, with 0 for any null field; for
        // example, tidHash 1, typeHash 2 and no extras give (31 + 2) * 31 = 1023.
        int hash = tidHash * 31;
        String type = this.receiptType;
        if (type != null) {
            typeHash = type.hashCode();
        } else {
            typeHash = 0;
        }
        int combined = (hash + typeHash) * 31;
        Bundle bundle = this.extras;
        if (bundle != null) {
            extrasHash = bundle.hashCode();
        }
        return combined + extrasHash;
    }

    @Override
    public String toString() {
        return "ReceiptParameters(_tid=" + this.tid + ", _type=" + this.receiptType + ", _extras=" + this.extras + ")";
    }
}
