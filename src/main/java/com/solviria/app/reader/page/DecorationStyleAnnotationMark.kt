/*
 * A decoration style that holds only a tint int. It is parcelled by writing that single int and
 * rebuilt through the static CREATOR field that Android looks up.
 */
package com.solviria.app.reader.page

import android.os.Parcel
import android.os.Parcelable
import org.readium.r2.navigator.Decoration

data class DecorationStyleAnnotationMark(private val tint: Int) : Decoration.Style {
	
	override fun describeContents(): Int = 0
	
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(tint)
	}
	
	class Creator : Parcelable.Creator<DecorationStyleAnnotationMark> {
		
		/**
		 * Reads back the one int that writeToParcel wrote.
		 */
		override fun createFromParcel(parcel: Parcel): DecorationStyleAnnotationMark =
			DecorationStyleAnnotationMark(parcel.readInt())
		
		override fun newArray(size: Int): Array<DecorationStyleAnnotationMark?> =
			arrayOfNulls(size)
	}
	
	companion object {
		@JvmField
        val CREATOR: Parcelable.Creator<DecorationStyleAnnotationMark> =
            Creator()
	}
}
