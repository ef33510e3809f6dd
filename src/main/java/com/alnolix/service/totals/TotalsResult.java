/*
 * Holds transaction totals for one currency: an overall transaction count plus a count and an
 * amount for debit, credit, cancelled and cashback entries. It travels between processes as a
 * Parcelable, written and read in one fixed field order, and equality and hashing compare all ten
 * fields. Text output goes through FieldAppender, one labelled line per field. The no-argument and
 * Parcel constructors start from the defaults constructor, which gives the US dollar, a zero
 * transaction count, zero counts and BigDecimal.ZERO amounts.
 */
package com.alnolix.service.totals;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TotalsResult implements Parcelable {
  public static final Companion companion = new Companion(null);
  public static final Parcelable.Creator<TotalsResult> CREATOR = new Parcelable.Creator<TotalsResult>() {
    @Override // android.os.Parcelable.Creator
    public TotalsResult createFromParcel(Parcel parcel) {
      return new TotalsResult(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public TotalsResult[] newArray(int size) {
      return new TotalsResult[size];
    }
  };
  /**
   * Counts and amounts come in pairs per category. The amounts are never null after construction
   * and start at BigDecimal.ZERO.
   */
  private int cancelledNum;
  private int cashbackNum;
  private Currency currency;
  private int transactionNum;
  private int debitNum = 0;
  private int creditNum = 0;
  private BigDecimal debitAmount;
  private BigDecimal creditAmount;
  private BigDecimal cancelledAmount;
  private BigDecimal cashbackAmount;

  public TotalsResult() {
    this(null, 0, 3, null);
  }

  @Override // android.os.Parcelable
  public int describeContents() {
    return 0;
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields, in the same order, that equals compares, so equal objects hash
    // alike.
    return Objects.hash(this.currency, Integer.valueOf(this.transactionNum), this.debitAmount, Integer.valueOf(this.debitNum), this.creditAmount, Integer.valueOf(this.creditNum), this.cancelledAmount, Integer.valueOf(this.cancelledNum), this.cashbackAmount, Integer.valueOf(this.cashbackNum));
  }

  public boolean equals(Object obj) {
    if (Intrinsics.areEqual(obj, this)) {
      return true;
    }
    if (obj != null && (obj instanceof TotalsResult)) {
      TotalsResult totalsResult = (TotalsResult) obj;
      // Amounts are compared with BigDecimal.equals, which also checks scale, so 1.0 and 1.00
      // count as different totals.
      if (Intrinsics.areEqual(totalsResult.currency, this.currency) && totalsResult.transactionNum == this.transactionNum && Intrinsics.areEqual(totalsResult.debitAmount, this.debitAmount) && totalsResult.debitNum == this.debitNum && Intrinsics.areEqual(totalsResult.creditAmount, this.creditAmount) && totalsResult.creditNum == this.creditNum && Intrinsics.areEqual(totalsResult.cancelledAmount, this.cancelledAmount) && totalsResult.cancelledNum == this.cancelledNum && Intrinsics.areEqual(totalsResult.cashbackAmount, this.cashbackAmount) && totalsResult.cashbackNum == this.cashbackNum) {
        return true;
      }
    }
    return false;
  }

  public TotalsResult(Currency currency, int transactionNum) {
    this.currency = currency;
    this.transactionNum = transactionNum;
    BigDecimal bigDecimal = BigDecimal.ZERO;
    this.debitAmount = bigDecimal;
    BigDecimal bigDecimal2 = BigDecimal.ZERO;
    this.creditAmount = bigDecimal2;
    BigDecimal bigDecimal3 = BigDecimal.ZERO;
    this.cancelledAmount = bigDecimal3;
    BigDecimal bigDecimal4 = BigDecimal.ZERO;
    this.cashbackAmount = bigDecimal4;
  }

  public TotalsResult(Parcel parcel) {
    // Defaults 3 sets both bits, so the currency and count are placeholders until the parcel
    // overwrites every field.
    this(null, 0, 3, null);
    readFromParcel(parcel);
  }

  // Bit 0 of defaults selects the US currency, bit 1 a zero transaction count.
  public TotalsResult(Currency currency, int transactionNum, int defaults, DefaultConstructorMarker marker) {
    this((defaults & 1) != 0 ? Currency.getInstance(Locale.US) : currency, (defaults & 2) != 0 ? 0 : transactionNum);
  }

  private final void readFromParcel(Parcel parcel) {
    // Each read mirrors writeToParcel: the currency code, the transaction count, and then
    // amount-string and count pairs for debit, credit, cancelled and cashback.
    Currency currency = Currency.getInstance(parcel.readString());
    this.currency = currency;
    this.transactionNum = parcel.readInt();
    // An amount string that is null or not a decimal number makes the BigDecimal constructor
    // throw, and the parcel read fails.
    this.debitAmount = new BigDecimal(parcel.readString());
    this.debitNum = parcel.readInt();
    this.creditAmount = new BigDecimal(parcel.readString());
    this.creditNum = parcel.readInt();
    this.cancelledAmount = new BigDecimal(parcel.readString());
    this.cancelledNum = parcel.readInt();
    this.cashbackAmount = new BigDecimal(parcel.readString());
    this.cashbackNum = parcel.readInt();
  }

  @Override // android.os.Parcelable
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.currency.getCurrencyCode());
    parcel.writeInt(this.transactionNum);
    // toPlainString avoids exponent notation, so 1E+3 is written as 1000, which the reading side
    // parses back to a numerically equal value.
    parcel.writeString(this.debitAmount.toPlainString());
    parcel.writeInt(this.debitNum);
    parcel.writeString(this.creditAmount.toPlainString());
    parcel.writeInt(this.creditNum);
    parcel.writeString(this.cancelledAmount.toPlainString());
    parcel.writeInt(this.cancelledNum);
    parcel.writeString(this.cashbackAmount.toPlainString());
    parcel.writeInt(this.cashbackNum);
  }

  public String toString() {
    // Starts with Object's identity text, which is the class name plus the hash code from the
    // overridden hashCode, so equal results share the prefix.
    StringBuilder sb = new StringBuilder("objRef=[" + super.toString() + ']');
    FieldAppender fieldAppender = new FieldAppender(sb);
    fieldAppender.appendField(this.currency, "currency");
    // Counts are boxed so they fit the Object parameter. They are never null, so each count always
    // appears, while a null currency line would be skipped.
    fieldAppender.appendField(Integer.valueOf(this.transactionNum), "transactionNum");
    fieldAppender.appendField(this.debitAmount, "debitAmount");
    fieldAppender.appendField(Integer.valueOf(this.debitNum), "debitNum");
    fieldAppender.appendField(this.creditAmount, "creditAmount");
    fieldAppender.appendField(Integer.valueOf(this.creditNum), "creditNum");
    fieldAppender.appendField(this.cancelledAmount, "cancelledAmount");
    fieldAppender.appendField(Integer.valueOf(this.cancelledNum), "cancelledNum");
    fieldAppender.appendField(this.cashbackAmount, "cashbackAmount");
    fieldAppender.appendField(Integer.valueOf(this.cashbackNum), "cashbackNum");
    String text = sb.toString();
    return text;
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {
    }
  }
}
