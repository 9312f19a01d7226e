/*
 * Fetches reading configuration over HTTP: correction error types, the font list, and correction
 * submissions. A ReadingConfigApi service is built from the ApiClient on first use and then
 * reused. Each call switches to Dispatchers.IO and runs inside executeRequest, so thrown errors
 * become Result.Error. The response code then decides between Success, Failed and EmptyData.
 */
package com.solviria.app.reader.data.datasource.remote.api

import app.network.api.ErrorCollectionRequest
import app.network.api.ErrorItem
import app.network.api.ReadingConfigApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.ApiClient
import app.upload2.ResponseParser

class ApiDataSource(private val retrofitClient: ApiClient) {

    /**
     * The service is not created until the first request, and is then cached for the life of this
     * object.
     */
    private val lazyApiService: Lazy<ReadingConfigApi> = lazy { createApiService() }

    private fun createApiService(): ReadingConfigApi {
        return retrofitClient.createService(ReadingConfigApi::class.java)
    }

    private fun getApiService(): ReadingConfigApi = lazyApiService.value

    suspend fun getErrorTypes(): Result<List<ErrorItem>> = withContext(Dispatchers.IO) {
        executeRequest {
            val response = getApiService().getCorrectionErrors()
            parseResponse(response)
        }
    }

    suspend fun getFontList(): Result<List<FontConfigItem>> = withContext(Dispatchers.IO) {
        executeRequest {
            val response = getApiService().getFontConfigs()
            parseResponse(response)
        }
    }

    /**
     * Only code 0 counts as success. The parsed payload is discarded and Success(Unit) is
     * returned, while any other code becomes Failed with the server's code and message.
     */
    suspend fun submitErrorCollection(request: ErrorCollectionRequest): Result<Any> = withContext(Dispatchers.IO) {
        executeRequest {
            val response = getApiService().submitCorrection(request)
            when (response.code) {
                0 -> {
                    ResponseParser.parse(response)
                    Result.Success(Unit)
                }
                else -> {
                    Result.Failed(
                        response.code,
                        response.message
                    )
                }
            }
        }
    }

    // Runs the request; any failure is logged and wrapped as Result.Error
    private inline fun <T> executeRequest(block: () -> Result<T>): Result<T> {
        return try {
            block()
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    // Code 0 is success; missing data becomes an empty list for collection types, else EmptyData
    private inline fun <reified T> parseResponse(response: ApiResponse<T>): Result<T> {
        if (response.code != 0) {
            return Result.Failed(response.code, response.message)
        }
        val data = ResponseParser.parse(response)
        if (data == null) {
            // For example, if getErrorTypes gets code 0 with no data, it returns Success with an
            // empty list rather than EmptyData, because List is a Collection.
            if (Collection::class.java.isAssignableFrom(T::class.java)) {
                return Result.Success(emptyList<Any>() as T)
            }
            return Result.EmptyData()
        }
        return Result.Success(data)
    }
}
