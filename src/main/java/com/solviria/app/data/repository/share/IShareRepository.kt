/*
 * Declares the suspend contract for sharing: create a share from book ids, screen books through a
 * sensitivity check, add books to an existing share, and list a share's books, each wrapped in
 * Result.
 */
package com.solviria.app.data.repository.share

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo

interface IShareRepository {
    suspend fun createShare(bookIds: List<String>): Result<ShareInfo>

    suspend fun sensitiveCheck(books: List<SensitiveBookRequest>): Result<List<ShareBook>>

    suspend fun addShareBooks(shareId: String, bookIds: List<String>): Result<List<Book>>

    suspend fun getShareBooks(shareId: String): Result<List<ShareBook>>
}
