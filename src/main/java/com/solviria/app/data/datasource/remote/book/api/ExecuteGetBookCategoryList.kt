package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.BookCategoryInfoDTO
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * Loads the book categories; missing data yields an empty list, thrown errors are logged and
 * returned as [Result.Error].
 */
internal suspend fun BookApiDataSource.executeGetBookCategoryList(): Result<List<BookCategoryInfoDTO>> {
    try {
        // Categories come from the reading-record service, not the book service used by the other
        // book calls.
        val service = storeService
        val response = service.getClassicalGenres()
        return if (response.code == 0) {
            val data = ResponseParser.parse<List<BookCategoryInfoDTO>>(response)
            // A missing category payload is treated as an empty list, so callers never see
            // EmptyData here.
            if (data == null) Result.Success(emptyList()) else Result.Success(data)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
