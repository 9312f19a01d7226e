/*
 * Carries a book's id, cover, title, compliance flag and optional source checksum between Android
 * components by writing its fields to a Parcel and reading them back in the same order.
 */
package com.solviria.app.reader.data.model.share

import android.os.Parcel
import android.os.Parcelable

data class ShareBook(
    val bookId :String,
    val coverUrl :String = "",
    val title :String = "",
    val complianceStatus :Boolean = false,
    val sourceFileMd5 :String? = null,
):Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bookId)
        parcel.writeString(coverUrl)
        parcel.writeString(title)
        // The Boolean is stored as an Int (1 for true, 0 otherwise), so createFromParcel must read
        // the fields in exactly this order.
        parcel.writeInt(if (complianceStatus) 1 else 0)
        parcel.writeString(sourceFileMd5)
    }

    companion object CREATOR : Parcelable.Creator<ShareBook> {
        override fun createFromParcel(parcel: Parcel): ShareBook {
            // The first three strings are force-unwrapped, so a parcel holding null for any of
            // them throws. Only the last string may be null.
            return ShareBook(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ShareBook?> {
            return arrayOfNulls(size)
        }
    }

}
