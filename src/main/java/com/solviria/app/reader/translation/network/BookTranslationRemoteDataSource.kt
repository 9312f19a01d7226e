/*
 * Sends a book translation request on the IO dispatcher and turns the outcome into a Result. The
 * API is built once per instance from the shared client, with 60-second read and write timeouts. A
 * response code of 0 is parsed into Success or EmptyData, any other code becomes Failed, and any
 * thrown exception is logged and returned as Error.
 */
package com.solviria.app.reader.translation.network

import app.network.api.TranslateBookApi
import app.network2.ApiClient
import com.solviria.app.core.model.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.upload2.ResponseParser
import java.util.concurrent.TimeUnit

class BookTranslationRemoteDataSource(retrofitClient: ApiClient) {

    /**
     * Derives new Retrofit and OkHttp builders from the shared ones, so the longer timeouts apply
     * only to this API.
     */
    private val api: TranslateBookApi = retrofitClient.retrofit
        .newBuilder()
        .client(
            retrofitClient.okHttpClient
                .newBuilder()
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        )
        .build()
        .create(TranslateBookApi::class.java)

    suspend fun translate(
        request: BookTranslationRequest
    ): Result<BookTranslationResponse> = withContext(Dispatchers.IO) {
        runCatching {
            api.translateBook(request)
        }.mapCatching<Result<BookTranslationResponse>, _> {
            if (it.code == 0) {
                val data = ResponseParser.parse(it)
                // On code 0, a null parse result counts as an empty payload, not a failure.
                if (data == null) {
                    // Collection result types fall back to an empty list instead of EmptyData
                    if (Collection::class.java.isAssignableFrom(BookTranslationResponse::class.java)) {
                        Result.Success(emptyList<Any>() as BookTranslationResponse)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(data)
                }
            } else {
                // Non-zero codes pass the server's code and message through as they are.
                Result.Failed(errorCode = it.code, errorMsg = it.message)
            }
        }.getOrElse {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${it.message}", it)
            Result.Error(it)
        }
    }

}
