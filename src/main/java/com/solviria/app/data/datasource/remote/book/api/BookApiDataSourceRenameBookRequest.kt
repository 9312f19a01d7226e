/*
 * Sends a rename to BookshelfService by packing the separate arguments into a RenameBookRequest.
 * The call runs inside executeRequest and returns a Result typed as Any.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.BookshelfService
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.RenameBookRequest

internal suspend fun renameBookRequest(
    service: BookshelfService,
    bookId: String,
    newBookTitle: String,
    newAuthor: String,
    specifiedLang: String,
): Result<Any> {
    return executeRequest {
        // newBookTitle fills the request's name field and newAuthor fills author, while bookId and
        // specifiedLang pass through as given.
        service.renameBook(
            request = RenameBookRequest(
                bookId = bookId,
                name = newBookTitle,
                author = newAuthor,
                specifiedLang = specifiedLang
            )
        )
    }
}
