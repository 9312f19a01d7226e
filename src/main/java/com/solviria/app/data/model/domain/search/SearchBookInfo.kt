/*
 * Carries one search result's book metadata and store details as a data class, with a mutable
 * field kept outside its equality.
 */
package com.solviria.app.data.model.domain.search

import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

data class SearchBookInfo(
    val searchKey: SearchKey,
    val title: String,
    val author: String,
    val publisher: String,
    val year: String,
    val language: String,
    val fileSize: Long,
    val description: String,
    val bookFileTypeList: List<BookFileType>,
    val price: String,
    val priceUnit: String?,
    val cover: String,
    val drm: Boolean,
    val s3Id: String?,
    val md5: String?,
    val storeId: String,
    val storeName: String,
    val downloadUrl: String?,
    val thirdPartyBookDetailUrl: String?,
    val bookUnifiedId: String = "",
    val onlineSourceCount: Int = 0,
) {
    /**
     * Because it is declared outside the constructor, equals, hashCode and copy ignore it, and
     * each copy starts with an empty value.
     */
    var nativeUUID: String = ""


    /**
     * True whenever thirdPartyBookDetailUrl is null or empty.
     */
    fun isOpenLibraryBook(): Boolean = thirdPartyBookDetailUrl.isNullOrEmpty()
}
