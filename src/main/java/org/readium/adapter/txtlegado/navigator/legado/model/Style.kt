/*
 * Holds a highlight color and alpha that can be written to JSON and to an Android Parcel, with
 * equality and hashing over both fields.
 */
package org.readium.adapter.txtlegado.navigator.legado.model

import android.os.Parcel
import android.os.Parcelable
import json.JsonConvertible
import org.json.JSONObject

class Style(val color: Int = -65536,
            val alpha: Int = 77
) : JsonConvertible, Parcelable {

    override fun toJSON() = JSONObject().run {

                put("color", color)

                put("alpha", alpha)

        this
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Style) return false

        if (color != other.color) return false

        if (alpha != other.alpha) return false

        return true
    }

    override fun hashCode(): Int {
        var result = color.hashCode()

        // Combines the two fields with the usual 31 multiplier, so equal styles share a hash.
        result = 31 * result + alpha.hashCode()

        return result
    }

    override fun toString(): String {
        return "Style(color=$color, alpha=$alpha)"
    }

    /**
     * Writes color before alpha; createFromParcel reads the two ints back in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {

        writeInt(color)

        writeInt(alpha)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Style> = ParcelCreator()
    }


    class ParcelCreator : Parcelable.Creator<Style> {
        override fun createFromParcel(parcel: Parcel): Style {

            // Kotlin evaluates arguments left to right, so the first int read becomes color and
            // the second becomes alpha, matching writeToParcel.
            return Style(parcel.readInt(), parcel.readInt())

        }


        override fun newArray(size: Int): Array<Style?> = arrayOfNulls(size)
    }
}
