/*
 * Carries a book's native UUID and its SearchKey into a detail page and writes and reads them
 * through a Parcel in the same order, UUID string first and SearchKey second.
 */
package com.solviria.app.page.book.detail

import android.os.Parcel
import android.os.Parcelable
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

open class BaseBookDetailParam(open val nativeUUID: String, open val searchKey: SearchKey) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(nativeUUID)
            writeParcelable(searchKey, flags)
        }
    }

    internal class ParamCreator : Parcelable.Creator<BaseBookDetailParam> {
        override fun createFromParcel(source: Parcel): BaseBookDetailParam {
            // Both reads use !!, so a parcel lacking either value throws NullPointerException
            // instead of giving a partial param.
            val nativeUUID = source.readString()!!
            val searchKey =
                source.readParcelable<SearchKey>(BaseBookDetailParam::class.java.classLoader)!!
            return BaseBookDetailParam(nativeUUID, searchKey)
        }

        override fun newArray(size: Int): Array<BaseBookDetailParam?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BaseBookDetailParam> = ParamCreator()
    }
}
