/*
 * Pairs a terminal's tid with its list of BatchInfo entries and carries them through a Parcel. The
 * parcel constructor calls readFromParcel, which reads the tid and then the array, matching the
 * order in writeToParcel. The no-argument constructor keeps the defaults of "" and an empty list.
 * Only the constructors and readFromParcel can change the fields.
 */
package com.alnolix.service.batch

import android.os.Parcel
import android.os.Parcelable

/**
 * Description of Batch Info of a terminal.
 */
class TerminalBatchInfo : Parcelable {
    /**
     * Gets the TID of the terminal.
     *
     * @return the TID of the terminal.
     */
    var tid: String = ""
        private set
    /**
     * Gets the batch information.
     *
     * @return the batch information.
     */
    var batchTypes: List<BatchInfo> = emptyList()
        private set

    constructor(_tid: String, _batchTypes: List<BatchInfo>) {
        this.tid = _tid
        batchTypes = _batchTypes
    }

    constructor() {}
    constructor(parcel: Parcel) {
        readFromParcel(parcel)
    }

    private fun readFromParcel(parcel: Parcel) {
        tid = parcel.readString() ?: ""
        // A null array becomes an empty list. Every element is cast to BatchInfo, so any other
        // parcelable type throws.
        batchTypes = parcel.readParcelableArray(BatchInfo::class.java.classLoader)
            ?.map { it as BatchInfo }
            ?: emptyList<BatchInfo>()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return if (other is TerminalBatchInfo) {
            tid == other.tid && batchTypes == other.batchTypes
        } else false
    }

    override fun hashCode(): Int {
        // The hash combines tid and then the list, in step with equals. The list part depends on
        // each BatchInfo's hashCode.
        var result = tid.hashCode()
        result = 31 * result + batchTypes.hashCode()
        return result
    }

    override fun toString(): String {
        return "TerminalBatchInfo(_tid=" + this.tid.toString() + ", _batchTypes=" + batchTypes.toString() + ")"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tid)
        // Writes the list as a parcelable array with flags 0, after the tid, which is the order
        // readFromParcel reads.
        dest.writeParcelableArray(batchTypes.toTypedArray<Parcelable>(), 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TerminalBatchInfo> = object : Parcelable.Creator<TerminalBatchInfo> {
            override fun createFromParcel(parcel: Parcel): TerminalBatchInfo {
                return TerminalBatchInfo(parcel)
            }

            override fun newArray(size: Int): Array<TerminalBatchInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
