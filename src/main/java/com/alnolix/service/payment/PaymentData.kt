package com.alnolix.service.payment

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.alnolix.service.customaction.CustomDataContentEcr
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import java.util.Objects
import java.util.UUID

/**
 * Represents the payment data of a transaction.
 */
class PaymentData(
    uuid: UUID = UUID.randomUUID(),
    action: String = "",
    amount: BigDecimal = BigDecimal.ZERO,
    currency: Currency = Currency.getInstance(Locale.US),
) : Parcelable {

    /**
     * The TID.
     */
    var tid : String? = null
        private set

    /**
     * The merchant identification code.
     */
    private var mid: String? = null

    /**
     * Whether the transaction has been performed online.
     */
    private var online: Boolean = false

    /**
     * A reference for this transaction.
     */
    var transactionReference: String? = null
        private set

    /**
     * The code returned by the bank for approving the transaction.
     */
    var authorizationCode: String? = null
        private set

    /**
     * The response code for the host.
     */
    private var hostResponseCode: String? = null

    /**
     * System Trace Audit Number (STAN).
     */
    private var stan: String? = null

    /**
     * The date of the transaction.
     */
    private var date: String? = null

    /**
     * The time of the transaction.
     */
    private var time: String? = null

    /**
     * The entry mode of the transaction.
     *
     * Valid values are those of [EntryMode].
     */
    var entryMode = -1
        private set

    /**
     * The masked PAN (truncated or hashed PAN).
     */
    var maskedPan: String? = null
        private set

    /**
     * The expiry date.
     */
    private var expireDate: String? = null

    /**
     * The cardholder name set on the card.
     */
    private var cardholderName: String? = null

    /**
     * The Application Identifier (AID) of the card.
     */
    var aid: String? = null
        private set

    /**
     * The card scheme (or application) name.
     */
    private var applicationLabel: String? = null

    /**
     * The method of verification used for the transaction.
     *
     * Valid values are those of [CVM].
     */
    var cvm: Int = -1
        private set

    /**
     * Allowable actions for the [PaymentData] object.
     */
    private val availableActions: MutableSet<String> = mutableSetOf()

    /**
     * A [Bundle] of extra data.
     */
    private var extras: Bundle = Bundle()

    /**
     * Custom data of the payment application.
     */
    private var customData: List<CustomDataContentEcr> = emptyList()


    /**
     * The batch number of the transaction.
     */
    private var batchNumber: String? = null

    /**
     * The other amount of the transaction.
     */
    private var amountOther: BigDecimal? = null

    /**
     * The unique id for this transaction request.
     */
    var uuid: UUID = uuid
        private set

    /**
     * The action name.
     */
    private var action: String = action

    /**
     * The transaction amount.
     */
    var amount: BigDecimal = amount
        private set

    /**
     * The transaction currency.
     */
    private var currency: Currency = currency

    /**
     * No file descriptors are written into the parcel, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in a fixed order with no names, so the parcel constructor must read them
     * back in exactly this order and with matching types; adding, removing or reordering a field
     * here requires the same change there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid.toString())
        dest.writeString(action)
        dest.writeString(amount.toPlainString())
        dest.writeString(currency.currencyCode)
        dest.writeString(tid)
        dest.writeString(mid)
        dest.writeByte((if (online) 1 else 0).toByte())
        dest.writeString(transactionReference)
        dest.writeString(authorizationCode)
        dest.writeString(hostResponseCode)
        dest.writeString(stan)
        dest.writeString(date)
        dest.writeString(time)
        dest.writeInt(entryMode)
        dest.writeString(maskedPan)
        dest.writeString(expireDate)
        dest.writeString(cardholderName)
        dest.writeString(aid)
        dest.writeString(applicationLabel)
        dest.writeInt(cvm)
        dest.writeStringList(availableActions.toList())
        dest.writeBundle(extras)
        dest.writeParcelableArray(customData.toTypedArray(), 0)
        dest.writeString(batchNumber)
        dest.writeString(amountOther?.toPlainString())
    }

    /**
     * Initializes the object from a [Parcel].
     *
     * @param source The source parcel.
     */
    constructor(source: Parcel) : this() {

        // This() first applies the defaults, including a fresh random UUID and the US currency;
        // every field is then overwritten from the parcel in the order writeToParcel used.
        with(source) {

            // writeToParcel always writes a UUID here, so the random fallback only applies to a
            // parcel that holds null in this slot.
            uuid = readString()?.let { UUID.fromString(it) } ?: UUID.randomUUID()
            action = readString() ?: ""
            // writeToParcel always writes a non-null plain string for amount, so this read is
            // non-null; toPlainString keeps the scale, so 10.50 comes back as 10.50, not 10.5.
            amount = BigDecimal(readString()!!)
            currency = Currency.getInstance(readString()!!)
            tid = readString()
            mid = readString()
            // The flag travels as one byte, 1 for true and 0 for false, matching writeToParcel.
            online = readByte() == 1.toByte()
            transactionReference = readString()
            authorizationCode = readString()
            hostResponseCode = readString()
            stan = readString()
            date = readString()
            time = readString()
            entryMode = readInt()
            maskedPan = readString()
            expireDate = readString()
            cardholderName = readString()
            aid = readString()
            applicationLabel = readString()
            cvm = readInt()
            // Pairs with writeStringList; a null list leaves the set empty.
            availableActions.addAll(createStringArrayList() ?: emptyList())
            // The class loader is passed so Parcelable values inside the bundle can be rebuilt; a
            // null bundle falls back to Bundle.EMPTY.
            extras = readBundle(PaymentData::class.java.classLoader) ?: Bundle.EMPTY
            // Each element is cast, so every entry in the array must be a CustomDataContentEcr.
            customData = readParcelableArray(CustomDataContentEcr::class.java.classLoader)?.map { it as CustomDataContentEcr } ?: emptyList()
            batchNumber = readString()
            // A null amountOther is read back as null.
            amountOther = readString()?.let { BigDecimal(it) }
        }
    }

    /**
     * Compares two objects for equality.
     *
     * @param other The comparison object.
     * @return A boolean indicating whether this object is equal to the comparison object.
     */
    override fun equals(other: Any?): Boolean {

        if (other === this) {
            return true
        }

        if (other !is PaymentData) {
            return false
        }

        // Every field takes part, including each amount's scale: BigDecimal equality gives 1.0 !=
        // 1.00. Extras are compared with Bundle.equals.
        return other.uuid == uuid && other.action == action && other.amount == amount && other.currency == currency && other.tid == tid && other.mid == mid && other.online == online && other.transactionReference == transactionReference && other.authorizationCode == authorizationCode && other.hostResponseCode == hostResponseCode && other.stan == stan && other.date == date && other.time == time && other.entryMode == entryMode && other.maskedPan == maskedPan && other.expireDate == expireDate && other.cardholderName == cardholderName && other.aid == aid && other.applicationLabel == applicationLabel && other.cvm == cvm && other.availableActions == availableActions && other.extras == extras && other.customData == customData && other.batchNumber == batchNumber && other.amountOther == amountOther
    }

    /**
     * Computes a hashCode for this object.
     *
     * @return A hashcode Integer.
     */
    override fun hashCode(): Int {

        // Uses the same field set as equals so that equal objects hash the same; keep the two
        // lists in sync.
        return Objects.hash(
            uuid, action, amount, currency, tid, mid, online, transactionReference, authorizationCode, hostResponseCode, stan, date, time, entryMode, maskedPan, expireDate, cardholderName, aid, applicationLabel, cvm, availableActions, extras, customData, batchNumber, amountOther
        )
    }

    /**
     * Returns the [String] description of the object.
     *
     * @return The [String] description.
     */
    override fun toString(): String {

        // Starts with the default Object representation so separate instances can be told apart in
        // logs.
        val builder = StringBuilder("objRef=[${super.toString()}]")

        // Null values are skipped; non-null ones are appended as name=[value] on a new line.
        val appendField: (Any?, String) -> Unit = { value, name ->
            value?.let { builder.append("\n$name=[$it]") }
        }
        appendField(uuid, "uuid")
        appendField(action, "action")
        appendField(amount, "amount")
        appendField(currency, "currency")
        appendField(tid, "tid")
        appendField(mid, "mid")
        appendField(online, "online")
        appendField(transactionReference, "transactionReference")
        appendField(authorizationCode, "authorizationCode")
        appendField(hostResponseCode, "hostResponseCode")
        appendField(stan, "stan")
        appendField(date, "date")
        appendField(time, "time")
        appendField(entryMode, "entryMode")
        appendField(maskedPan, "maskedPan")
        appendField(expireDate, "expireDate")
        appendField(cardholderName, "cardholderName")
        appendField(aid, "aid")
        appendField(applicationLabel, "applicationLabel")
        appendField(cvm, "cvm")
        appendField(availableActions, "availableActions")

        // Extras are listed one line per key instead of through appendField.
        extras.keySet().forEach {
            builder.append("\n extras[$it]= ${extras[it]}")
        }
        customData.forEach {
            builder.append("\n$it")
        }

        appendField(batchNumber, "batchNumber")
        appendField(amountOther, "amountOther")

        return builder.toString()
    }

    companion object {
        /**
         * The default parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentData> = object : Parcelable.Creator<PaymentData> {

            override fun createFromParcel(source: Parcel): PaymentData {
                return PaymentData(source)
            }

            override fun newArray(size: Int): Array<PaymentData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The entry mode of the transaction.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class EntryMode

        /**
         * The method of cardholder verification (CVM) which has been performed.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class CVM
    }
}
