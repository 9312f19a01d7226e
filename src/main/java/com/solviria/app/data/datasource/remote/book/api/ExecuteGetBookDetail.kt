/*
 * Fetches one book by id through bookService and maps the response code and parsed BookDTO onto
 * Result outcomes.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.BookDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * Loads a single book; missing data yields [Result.EmptyData], thrown errors are logged and
 * returned as [Result.Error].
 */
internal suspend fun BookApiDataSource.executeGetBookDetail(bookId: String): Result<BookDTO> {
    try {
        val service = bookService
        val response = service.getBook(bookId)
        return if (response.code == 0) {
            val data = ResponseParser.parse<BookDTO>(response)
            // A null body on code 0 becomes EmptyData. The list calls, by contrast, turn a null
            // body into an empty-list Success.
            if (data == null) Result.EmptyData() else Result.Success(data)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
