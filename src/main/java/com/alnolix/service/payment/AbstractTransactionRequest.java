/*
 * A base type for parcelable payment requests that holds an amount, a currency, two reference
 * strings and an optional extras bundle behind getters and setters. A new instance starts with
 * amount zero, the currency for Locale.US, and empty reference and referenceId; extraData stays
 * null until getOrCreateExtraData creates it. Writing to and reading from a Parcel are left to
 * subclasses.
 */
package com.alnolix.service.payment;

import android.os.Bundle;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public abstract class AbstractTransactionRequest implements Parcelable {

    private BigDecimal amount;
    private Currency currency;
    private Bundle extraData;
    private String reference = "";
    private String referenceId;

    public final String getReference() {
        return reference;
    }

    public final BigDecimal getAmount() {
        return amount;
    }

    public final Currency getCurrency() {
        return currency;
    }

    protected final Bundle getExtraData() {
        return extraData;
    }

    // Lazily creates the extra data bundle with double-checked locking.
    public final Bundle getOrCreateExtraData() {
        if (extraData == null) {
            synchronized (this) {
                if (extraData == null) {
                    extraData = new Bundle();
                }
            }
        }

        // Copying the field into a local means the null check and the return use the same value,
        // even if another thread calls setExtraData in the meantime.
        Bundle bundle = extraData;
        if (null == bundle) {
            throw new NullPointerException("extraData must not null!");
        }
        return bundle;
    }

    public final String getReferenceId() {
        return referenceId;
    }

    public final void setReference(String string) {
        reference = string;
    }

    public final void setAmount(BigDecimal bigDecimal) {
        amount = bigDecimal;
    }

    public final void setCurrency(Currency currency) {
        this.currency = currency;
    }

    protected final void setExtraData(Bundle bundle) {
        extraData = bundle;
    }

    public final void setReferenceId(String string) {
        referenceId = string;
    }

    public AbstractTransactionRequest() {
        BigDecimal zero = BigDecimal.ZERO;
        amount = zero;
        // Locale.US maps to the US dollar, so a zero amount in that currency is the default until
        // setAmount and setCurrency are called.
        Currency instance = Currency.getInstance(Locale.US);
        currency = instance;
        referenceId = "";
    }
}
