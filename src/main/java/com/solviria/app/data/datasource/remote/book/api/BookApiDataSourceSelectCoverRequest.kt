/*
 * Sets which cover a book uses by sending a SelectCoverRequest built from the book id, cover
 * source and candidate id to BookshelfService through executeRequest.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.BookshelfService
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.SelectCoverRequest

internal suspend fun selectCoverRequest(
    service: BookshelfService,
    bookId: String,
    coverSource: String,
    candidateId: String,
): Result<Any> {
    return executeRequest {
        // The request object is built inside the executeRequest block, right before the service
        // call.
        val request = SelectCoverRequest(
            bookId = bookId,
            coverSource = coverSource,
            candidateId = candidateId
        )
        service.selectCover(request)
    }
}
