package com.solviria.app.data.datasource.remote.book.api

import app.remote.BookshelfService
import com.solviria.app.core.model.Result

/**
 * The whole list goes in one call; ids are passed unchanged.
 */
internal suspend fun pinBookRequest(
    service: BookshelfService,
    bookList: List<String>,
): Result<Any> {
    return executeRequest {
        service.pinBook(bookList)
    }
}
