package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * Deletes the given books and wraps the outcome in a [Result]; thrown errors are logged and
 * returned as [Result.Error].
 */
internal suspend fun BookApiDataSource.executeDeleteBooks(bookIdList: List<String>): Result<Unit> {
    try {
        val service = bookService
        val response = service.deleteBooks(bookIdList)
        // Only code 0 counts as success; any other code, including one with a body, becomes
        // Result.Failed.
        return if (response.code == 0) {
            // The body is parsed only so a malformed success payload throws and is reported as
            // Result.Error; the parsed value itself is discarded.
            ResponseParser.parse<Any>(response)
            Result.Success(Unit)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
