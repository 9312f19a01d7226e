/*
 * Holds a custom highlight colour as a hue and tone pair that can be serialized or sent through a
 * Parcel. writeToParcel and CREATOR handle the two floats in the same order, hue first.
 */
package com.solviria.app.reader.page.uistate

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class TtsCustomHighlightColor(
    val hue: Float,
    val tone: Float,
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(hue)
        dest.writeFloat(tone)
    }
    companion object {
        /** The colour used when none is stored or the stored list is empty: hue 0 at mid tone. */
        val DEFAULT = TtsCustomHighlightColor(hue = 0f, tone = 50f)

        @JvmField
        val CREATOR: Parcelable.Creator<TtsCustomHighlightColor> = object : Parcelable.Creator<TtsCustomHighlightColor> {
            // Reads hue and then tone, matching the write order. Swapping either side would
            // quietly swap the two values with no error.
            override fun createFromParcel(parcel: Parcel): TtsCustomHighlightColor =
                TtsCustomHighlightColor(parcel.readFloat(), parcel.readFloat())
            override fun newArray(size: Int): Array<TtsCustomHighlightColor?> = arrayOfNulls(size)
        }
    }
}
