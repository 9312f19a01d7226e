/*
 * Turns server search results into SearchBookInfo objects. Each one is tagged with the SearchKey
 * that produced it and gets a local UUID. Page mapping applies the per-item mapping to every item.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.core.extensions.orDefault
import com.solviria.app.core.utils.UuidUtils
import com.solviria.app.core.utils.EmojiUtils
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.WebBookSearchPage
import com.solviria.app.data.model.dto.response.SearchBookInfoDTO
import com.solviria.app.data.model.dto.response.WebBookSearchPageDTO
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey

/**
 * Missing text fields become empty, missing numbers become 0, and missing drm becomes false.
 * format is split with empty pieces dropped, and each piece goes through
 * BookFileType.fromExtension. s3Id, md5, downloadUrl and detailUrl pass through unchanged.
 */
fun SearchBookInfoDTO.toSearchBookInfo(searchKey: SearchKey): SearchBookInfo {
    val bookInfo = SearchBookInfo(
        searchKey = searchKey,
        title = title.orDefault(),
        author = author ?: "",
        publisher = publisher ?: "",
        year = year ?: "",
        language = language ?: "",
        fileSize = fileSize ?: 0,
        description = description ?: "",
        bookFileTypeList = EmojiUtils.splitAndTrim(format, ignoreEmpty = true)
            .map { BookFileType.fromExtension(it) },
        price = price ?: "",
        priceUnit = priceUnit ?: "",
        cover = cover ?: "",
        drm = drm ?: false,
        s3Id = s3Id,
        md5 = md5,
        storeName = storeName ?: "",
        storeId = storeId ?: "",
        downloadUrl = downloadUrl,
        thirdPartyBookDetailUrl = detailUrl,
        bookUnifiedId = bookUnifiedId.orDefault(),
        onlineSourceCount = (onlineSourceCount ?: 0).coerceAtLeast(0)
    )
    // nativeUUID is assigned after construction, with a value from UuidUtils.generateUuid on every
    // call. Mapping the same DTO twice therefore gives two objects with different nativeUUIDs.
    bookInfo.nativeUUID = UuidUtils.generateUuid()
    return bookInfo
}

/**
 * A null items list yields an empty list, and a missing page, size or total yields 0.
 */
fun WebBookSearchPageDTO.toWebBookSearchPage(searchKey: SearchKey): WebBookSearchPage {
    return WebBookSearchPage(
        items = (items ?: emptyList()).map { it.toSearchBookInfo(searchKey) },
        page = page ?: 0,
        size = size ?: 0,
        total = total ?: 0
    )
}
