/*
 * Carries the outcome of a batch close across a Parcel: a tid, a map from String keys to Int
 * values, and two lists of parcelable records. The parcel constructor hands off to readFromParcel,
 * which reads the fields in the same order that writeToParcel writes them: tid, map, custom data
 * array, totals array. All setters are private, so only the constructors and readFromParcel assign
 * the fields. equals and hashCode cover all four fields.
 */
package com.alnolix.service.batch

import android.os.Parcel
import android.os.Parcelable

import com.alnolix.service.customaction.CustomDataContentEcr
import com.alnolix.service.totals.TotalsResult

import java.util.Objects

/**
 * Description of Batch Close Result.
 *
 */
class BatchCloseResult : Parcelable {
    // constructors

    constructor(parcel: Parcel) {
        readFromParcel(parcel)
    }

    /**
     * This constructor leaves customDataContents and totalsResults as empty lists.
     */
    constructor(_tid: String, _results: Map<String, Int>) {
        this.tid = _tid
        this.results = _results
    }

    constructor() {
        results = emptyMap()
        tid = ""
    }

    // getter
    var customDataContents = emptyList<CustomDataContentEcr>()
        private set
    var results: Map<String, Int> = emptyMap()
        private set
    var tid: String = ""
        private set
    var totalsResults: List<TotalsResult> = emptyList()
        private set

    private fun readFromParcel(parcel: Parcel) {
        // A null string in the parcel becomes "".
        tid = parcel.readString() ?: ""
        val map = LinkedHashMap<Any?, Any?>()
        parcel.readMap(map, javaClass.classLoader)
        // Each key is cast to String and each value to Int. Entries of any other type throw
        // ClassCastException instead of being skipped.
        results = map.map { (key, value) -> (key as String) to (value as Int) }.toMap()
        // A missing (null) array yields an empty list. Each element is cast to the expected type.
        customDataContents = parcel.readParcelableArray(CustomDataContentEcr::class.java.classLoader)
            ?.map { it as CustomDataContentEcr }
            ?: emptyList<CustomDataContentEcr>()
        totalsResults = parcel.readParcelableArray(TotalsResult::class.java.classLoader)
            ?.map { it as TotalsResult }
            ?: emptyList<TotalsResult>()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        return if (other is BatchCloseResult) {
            // The lists are compared element by element, using each element's own equals.
            tid == other.tid && results == other.results && customDataContents == other.customDataContents && totalsResults == other.totalsResults
        } else false
    }

    override fun hashCode(): Int {
        return Objects.hash(tid, results, customDataContents, totalsResults)
    }

    override fun toString(): String {
        // The output starts with the default identity string from Any.toString and adds one field
        // per line.
        val result = StringBuilder("objRef=[${super.toString()}]")

        // Appends "name=[value]" on a new line, skipping null values
        fun addInformationToString(builder: StringBuilder, value: Any?, name: String) {
            if (value != null) {
                builder.append("\n$name=[$value]")
            }
        }

        addInformationToString(result, tid, "tid")
        addInformationToString(result, results, "results")
        // Custom data and totals entries are appended one per line without a name label.
        customDataContents.forEach { customData ->
            result.append("\n").append(customData)
        }
        totalsResults.forEach { totalsResult ->
            result.append("\n").append(totalsResult)
        }
        return result.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tid)
        dest.writeMap(results)
        // Each array is written with flags 0. It must stay in the position that readFromParcel
        // expects.
        dest.writeParcelableArray(customDataContents.toTypedArray<Parcelable>(), 0)
        dest.writeParcelableArray(totalsResults.toTypedArray<Parcelable>(), 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BatchCloseResult> = object : Parcelable.Creator<BatchCloseResult> {
            override fun createFromParcel(parcel: Parcel): BatchCloseResult {
                return BatchCloseResult(parcel)
            }

            override fun newArray(size: Int): Array<BatchCloseResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
