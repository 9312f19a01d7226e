package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.BookDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * Loads the book list; missing data yields an empty list, thrown errors are logged and
 * returned as [Result.Error].
 */
internal suspend fun BookApiDataSource.executeGetBookList(): Result<List<BookDTO>> {
    // Every thrown error, including parse failures, is logged under the OKHTTP tag and returned as
    // Result.Error.
    try {
        val service = bookService
        val response = service.getBooks()
        return if (response.code == 0) {
            val data = ResponseParser.parse<List<BookDTO>>(response)
            // A null list payload maps to an empty success, so an empty shelf and a missing
            // payload look the same to callers.
            if (data == null) Result.Success(emptyList()) else Result.Success(data)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
