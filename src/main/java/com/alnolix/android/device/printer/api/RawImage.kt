/*
 * Holds raw pixel bytes and an integer pixel-format code, and carries them through an Android
 * Parcel. The parcel constructor reads the fields in the same order that writeToParcel writes
 * them. equals, hashCode and toString look at the array contents, not the array reference.
 */
package com.alnolix.android.device.printer.api

import android.os.Parcel
import android.os.Parcelable

class RawImage @JvmOverloads constructor(
    val pixels: ByteArray? = null,
    val pixelFormat: Int = PixelFormat.RGB888
) : Parcelable {
    /**
     * Represents available pixel formats.
     */
    object PixelFormat {
        const val RGB888 = 2
    }

    /**
     * Reads the byte array and then the int, in the order writeToParcel writes them. A null array
     * written by writeToParcel reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.createByteArray(),
        parcel.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as RawImage

        // Arrays are compared by their contents. Two null arrays match, and a null array never
        // matches a non-null one.
        if (pixels != null) {
            if (other.pixels == null) return false
            if (!pixels.contentEquals(other.pixels)) return false
        } else if (other.pixels != null) return false
        return pixelFormat == other.pixelFormat
    }

    override fun hashCode(): Int {
        // contentHashCode keeps the hash in step with the content-based equals. Null pixels count
        // as 0, so null pixels with format 2 hash to 31*0+2 = 2.
        var result = pixels?.contentHashCode() ?: 0
        result = 31 * result + pixelFormat
        return result
    }

    override fun toString(): String {
        return "RawImage(pixels=${pixels.contentToString()}, pixelFormat=$pixelFormat)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(pixels)
        parcel.writeInt(pixelFormat)
    }

    companion object CREATOR : Parcelable.Creator<RawImage> {
        override fun createFromParcel(parcel: Parcel): RawImage {
            return RawImage(parcel)
        }

        override fun newArray(size: Int): Array<RawImage?> {
            return arrayOfNulls(size)
        }
    }
}
