/*
 * Carries one web search result into the book detail page as a Parcelable. writeToParcel writes
 * the eleven constructor values in declaration order, and CREATOR rebuilds the object by reading
 * them back in that same order, so adding, removing or reordering a field means changing both in
 * step.
 */
package com.solviria.app.page.book.detail.web

import android.os.Parcel
import android.os.Parcelable
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

/**
 * What the web book detail page starts from: the search result it was opened for. title, cover,
 * description and detailUrl are the names the page reads the result's fields under.
 */
data class WebBookDetailParams(
    val bookUnifiedId: String,
    val searchKey: SearchKey,
    val nativeUUID: String,
    val bookName: String,
    val author: String,
    val bookCoverUrl: String,
    val bookDescription: String,
    val storeId: String,
    val storeName: String,
    val thirdPartyBookDetailUrl: String,
    val onlineSourceCount: Int,
) : Parcelable {

    /**
     * These four are computed aliases declared in the class body, so they are not parcelled and
     * take no part in the data class equals, hashCode, copy or toString.
     */
    val title: String get() = bookName
    val cover: String get() = bookCoverUrl
    val description: String get() = bookDescription
    val detailUrl: String get() = thirdPartyBookDetailUrl

    /**
     * Zero: the parcel holds no file descriptors or other special objects.
     */
    override fun describeContents() = 0

    // The read order in CREATOR follows this write order.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bookUnifiedId)
        // The nested SearchKey is written with the same flags and read back with its own class
        // loader.
        dest.writeParcelable(searchKey, flags)
        dest.writeString(nativeUUID)
        dest.writeString(bookName)
        dest.writeString(author)
        dest.writeString(bookCoverUrl)
        dest.writeString(bookDescription)
        dest.writeString(storeId)
        dest.writeString(storeName)
        dest.writeString(thirdPartyBookDetailUrl)
        dest.writeInt(onlineSourceCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebBookDetailParams> = object : Parcelable.Creator<WebBookDetailParams> {
            // Strings read as null come back as empty, but a missing SearchKey makes the !! throw
            // a NullPointerException.
            override fun createFromParcel(source: Parcel): WebBookDetailParams = WebBookDetailParams(
                bookUnifiedId = source.readString().orEmpty(),
                searchKey = source.readParcelable<SearchKey>(SearchKey::class.java.classLoader)!!,
                nativeUUID = source.readString().orEmpty(),
                bookName = source.readString().orEmpty(),
                author = source.readString().orEmpty(),
                bookCoverUrl = source.readString().orEmpty(),
                bookDescription = source.readString().orEmpty(),
                storeId = source.readString().orEmpty(),
                storeName = source.readString().orEmpty(),
                thirdPartyBookDetailUrl = source.readString().orEmpty(),
                onlineSourceCount = source.readInt(),
            )

            override fun newArray(size: Int): Array<WebBookDetailParams?> = arrayOfNulls(size)
        }
    }
}
