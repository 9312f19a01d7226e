/*
 * Uploads a cover image for a book through bookService, taking a prebuilt RequestBody for the book
 * id and a MultipartBody.Part for the file. The reply is mapped the same way as for reading
 * records: code 0 gives Success(Unit), other codes give Failed, and anything thrown is logged
 * under the OKHTTP tag and becomes Error.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
import app.log.ReaderLogger
import okhttp3.MultipartBody
import okhttp3.RequestBody

private class UploadCustomCoverExecutor(
    private val source: BookApiDataSource,
    private val bookIdBody: RequestBody,
    private val filePart: MultipartBody.Part
) {
    suspend fun execute(): Result<Any> {
        return try {
            val api = source.bookService
            val response = api.uploadBookCover(
                bookIdBody,
                filePart
            )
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
