/*
 * Sends one reading-record update for a book through the data source's readingRecordService and
 * maps the reply to a Result. A code of 0 gives Success(Unit), any other code gives Failed with
 * the server's code and message, and any Throwable is logged and returned as Error.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.UpdateReadingRecordsRequest
import app.log.ReaderLogger

private class UpdateReadingRecordsExecutor(
    private val source: BookApiDataSource,
    private val bookId: String,
    private val progress: String,
    private val currentPosition: String,
    private val lastReadAt: Long
) {
    suspend fun execute(): Result<Any> {
        return try {
            val api = source.readingRecordService
            val request = UpdateReadingRecordsRequest(
                bookId,
                progress,
                currentPosition,
                lastReadAt
            )

            val response = api.updateReadingRecords(request)
            // ResponseParser.parse runs only on success, and its return value is dropped, so no
            // payload reaches the caller.
            if (response.code == 0) {
                app.upload2.ResponseParser.parse(response)
                Result.Success(Unit)
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }
}
