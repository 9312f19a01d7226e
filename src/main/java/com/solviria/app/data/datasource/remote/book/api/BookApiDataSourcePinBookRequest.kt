/*
 * Sends a whole list of pin requests to BookshelfService in one call through executeRequest, and
 * returns a Result whose body is typed as Any.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.BookshelfService
import com.solviria.app.core.model.Result

internal suspend fun pinBookRequest(
    service: BookshelfService,
    bookList: List<com.solviria.app.data.model.dto.request.PinBookRequest>,
): Result<Any> {
    return executeRequest {
        service.pinBook(bookList)
    }
}
