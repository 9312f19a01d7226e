/*
 * Implements the share contract by calling ShareApi and mapping its DTOs into domain and reader
 * models. Each method hands a non-Success response to rejectSuccess and maps only Success
 * payloads. getShareBooks instead uses rejectSuccessWithDefault with an empty list.
 */
package com.solviria.app.data.repository.share

import com.solviria.app.core.model.Result
import com.solviria.app.core.model.rejectSuccess
import com.solviria.app.core.model.rejectSuccessWithDefault
import com.solviria.app.data.datasource.remote.share.ShareApi
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.dto.request.share.AddShareBooksRequest
import com.solviria.app.data.model.dto.request.share.CreateShareBooksRequest
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.model.mapper.toShareBook
import com.solviria.app.data.model.mapper.toShareInfo
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo
import com.solviria.data.model.book.BookSource

internal class ShareRepository(
    private val shareApiDataSource: ShareApi,
) : IShareRepository {

    override suspend fun addShareBooks(shareId: String, bookIds: List<String>): Result<List<Book>> {
        // The request is sent with returnExisted = true, and whatever list comes back is what gets
        // mapped below.
        val data = shareApiDataSource.addShareBooks(AddShareBooksRequest(shareId, bookIds, returnExisted = true))
        val result = data as? Result.Success ?: return data.rejectSuccess()
        // An empty payload becomes Result.EmptyData rather than Success(emptyList()), unlike
        // sensitiveCheck and getShareBooks, which return Success even when their list is empty.
        return if (result.data.isEmpty()) Result.EmptyData() else
            Result.Success(result.data.map {
                // Each returned item is mapped with the fixed arguments BookType.NORMAL and
                // BookSource.OpenLibrarySource.
                it.toBook(
                    BookType.NORMAL,
                    bookSource = BookSource.OpenLibrarySource,
                )
            })
    }


    override suspend fun sensitiveCheck(books: List<SensitiveBookRequest>): Result<List<ShareBook>> {
        val data = shareApiDataSource.sensitiveCheck(books)
        val result = data as? Result.Success ?: return data.rejectSuccess()
        return Result.Success(data = result.data.map { it.toShareBook() })
    }

    override suspend fun createShare(bookIds: List<String>): Result<ShareInfo> {
        val data = shareApiDataSource.createShare(CreateShareBooksRequest(bookIds))
        val result = data as? Result.Success ?: return data.rejectSuccess()
        return Result.Success(data = result.data.toShareInfo())
    }



    override suspend fun getShareBooks(shareId: String): Result<List<ShareBook>> {
        val data = shareApiDataSource.getShareDetail(shareId)
        // On failure, the empty list is the fallback passed to rejectSuccessWithDefault.
        val result = data as? Result.Success ?: return data.rejectSuccessWithDefault(emptyList())
        // A detail whose books field is null still yields Success with an empty list, not an
        // error.
        return Result.Success(
            data = result.data.books?.map { it.toShareBook() } ?: emptyList(),
        )
    }
}
