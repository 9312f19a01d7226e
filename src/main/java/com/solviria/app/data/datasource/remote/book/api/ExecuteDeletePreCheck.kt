/*
 * Sends a delete pre-check for the given book ids through bookService. It parses the response body
 * only when the response code is 0, so the call ends in one of four Result outcomes.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.DeletePreCheckRequest
import com.solviria.app.data.model.dto.response.DeletePreCheckDto
import app.log.ReaderLogger
import app.upload2.ResponseParser

/**
 * Runs the pre-check before deleting books; missing data yields [Result.EmptyData], thrown
 * errors are logged and returned as [Result.Error].
 */
internal suspend fun BookApiDataSource.executeDeletePreCheck(bookIds: List<String>): Result<DeletePreCheckDto> {
    try {
        val service = bookService
        val request = DeletePreCheckRequest(bookIds)
        val response = service.preCheckDelete(request)
        // Only code 0 is parsed. Any other code, such as 3, skips the body and returns Failed with
        // the server's code and message.
        return if (response.code == 0) {
            val data = ResponseParser.parse<DeletePreCheckDto>(response)
            if (data == null) Result.EmptyData() else Result.Success(data)
        } else {
            Result.Failed(response.code, response.message)
        }
    } catch (e: Throwable) {
        // Failures while building the request, calling the service or parsing are all logged here
        // and returned as Result.Error instead of propagating.
        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
        return Result.Error(e)
    }
}
