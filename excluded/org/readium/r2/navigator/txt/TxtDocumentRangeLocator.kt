/*
 * Holds a character range inside one chapter plus optional highlight text, and writes it to JSON
 * or a Parcel. Parcel reads follow the same order as the writes.
 */
package org.readium.r2.navigator.txt

import android.os.Parcel
import android.os.Parcelable
import json.JsonConvertible
import org.json.JSONException
import org.json.JSONObject

data class TxtDocumentRangeLocator(
	val chapterIndex: Int,
	val charStartOffsetInChapter: Int,
	val charEndOffsetInChapter: Int,
	val highlight: String? = null,
) : JsonConvertible, Parcelable {
	companion object CREATOR : Parcelable.Creator<TxtDocumentRangeLocator> {
		/**
		 * The highlight is read last as a nullable string, matching writeToParcel.
		 */
		override fun createFromParcel(parcel: Parcel) = TxtDocumentRangeLocator(
			parcel.readInt(),
			parcel.readInt(),
			parcel.readInt(),
			parcel.readString(),
		)

		override fun newArray(size: Int): Array<TxtDocumentRangeLocator?> = arrayOfNulls(size)
	}

	/**
	 * JSONObject.put with a null value removes the key, so a missing highlight leaves no
	 * "highlight" entry in the output.
	 */
	@Throws(JSONException::class)
	override fun toJson(): JSONObject =
		JSONObject().put("chapterIndex", chapterIndex)
			.put("charStartOffsetInChapter", charStartOffsetInChapter)
			.put("charEndOffsetInChapter", charEndOffsetInChapter)
			.put("highlight", highlight)

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(chapterIndex)
		dest.writeInt(charStartOffsetInChapter)
		dest.writeInt(charEndOffsetInChapter)
		dest.writeString(highlight)
	}
}
