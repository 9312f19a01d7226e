/*
 * A decoration style that holds a page label string. It is parcelled by writing that string and
 * rebuilt through the static CREATOR field that Android reads when unparcelling.
 */
package com.solviria.app.reader.page

import android.os.Parcel
import android.os.Parcelable
import org.readium.r2.navigator.Decoration

data class DecorationStylePageNumber(private val label: String) : Decoration.Style {
	
	override fun describeContents(): Int = 0
	
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(label)
	}
	
	class Creator : Parcelable.Creator<DecorationStylePageNumber> {
		
		override fun createFromParcel(parcel: Parcel): DecorationStylePageNumber =
			DecorationStylePageNumber(parcel.readString()!!)
		
		override fun newArray(size: Int): Array<DecorationStylePageNumber?> =
			arrayOfNulls(size)
	}
	
	companion object {
		@JvmField
        val CREATOR: Parcelable.Creator<DecorationStylePageNumber> =
            Creator()
	}
}
