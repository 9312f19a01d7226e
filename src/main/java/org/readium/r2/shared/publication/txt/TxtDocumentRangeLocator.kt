/*
 * Carries a character range inside one chapter, plus optional highlighted text and the text before
 * and after it. The value can be written as JSON or sent through an Android Parcel. The parcel
 * writer and CREATOR must use the same six-field order.
 */
package org.readium.r2.shared.publication.txt

import android.os.Parcel
import android.os.Parcelable
import json.JsonConvertible
import org.json.JSONObject

/**
 * A precise range location using TXT-specific anchors.
 */
data class TxtDocumentRangeLocator(
    val chapterIndex: Int,
    val charStartOffsetInChapter: Int,
    val charEndOffsetInChapter: Int,
    val highlight: String? = null,
    val before: String? = null,
    val after: String? = null,
) : JsonConvertible, Parcelable {

    /**
     * before and after are not written to JSON; with org.json, a null highlight removes the key
     * instead of storing a null.
     */
    override fun toJSON(): JSONObject = JSONObject().apply {
        put("chapterIndex", chapterIndex)
        put("charStartOffsetInChapter", charStartOffsetInChapter)
        put("charEndOffsetInChapter", charEndOffsetInChapter)
        put("highlight", highlight)
    }

    override fun describeContents(): Int = 0

    /**
     * The three ints come first, then the three nullable strings; readString gives back null where
     * null was written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(chapterIndex)
        dest.writeInt(charStartOffsetInChapter)
        dest.writeInt(charEndOffsetInChapter)
        dest.writeString(highlight)
        dest.writeString(before)
        dest.writeString(after)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TxtDocumentRangeLocator> =
            object : Parcelable.Creator<TxtDocumentRangeLocator> {
                // Arguments are read in the same order writeToParcel wrote them.
                override fun createFromParcel(parcel: Parcel): TxtDocumentRangeLocator {
                    return TxtDocumentRangeLocator(
                        chapterIndex = parcel.readInt(),
                        charStartOffsetInChapter = parcel.readInt(),
                        charEndOffsetInChapter = parcel.readInt(),
                        highlight = parcel.readString(),
                        before = parcel.readString(),
                        after = parcel.readString(),
                    )
                }

                override fun newArray(size: Int): Array<TxtDocumentRangeLocator?> = arrayOfNulls(size)
            }
    }
}
