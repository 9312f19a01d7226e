package com.solviria.app.data.datasource.remote.search

import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.remote.StoreService
import app.upload2.ResponseParser
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.SubmitBookSourceRequest
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.dto.response.WebBookOnlineSourceDetailDTO
import com.solviria.app.data.model.dto.response.WebBookSearchPageDTO
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The store's search endpoints (web book search, online sources, cover search, AI search tips and
 * the user's book sources), parsed like BookApiDataSource: code 0 with data is Success, code 0
 * without data is an empty list or EmptyData, any other code is Failed, a thrown error is Error.
 */
class WebBookSourceApiDataSource(
    private val retrofitClient: LoggingApiClient
) : WebBookSourceApi {

    private val storeService by lazy { retrofitClient.createService(StoreService::class.java) }

    override suspend fun getExamplePromptGroups(): Result<List<ExamplePromptGroupDTO>> =
        executeRequest { storeService.getAiSearchTips() }

    override suspend fun getBookSourceInfo(): Result<BookSourceInfoDTO> =
        executeRequest { storeService.getStoreInfo() }

    override suspend fun submitBookSource(request: SubmitBookSourceRequest): Result<Any> =
        executeRequest { storeService.submitBookSource(request) }

    override suspend fun getBookCover(title: String): Result<String> =
        executeRequest { storeService.getBookCover(title) }

    override suspend fun getWebBookOnlineSources(bookUnifiedId: String): Result<WebBookOnlineSourceDetailDTO> =
        executeRequest { storeService.getOnlineSources(bookUnifiedId, ONLINE_SOURCE_ENGINE_VERSION) }

    override suspend fun searchWebBooks(keyword: String, page: Int, size: Int): Result<WebBookSearchPageDTO> =
        executeRequest { storeService.searchWebBooks(keyword, page, size) }

    private suspend inline fun <reified T : Any> executeRequest(
        crossinline apiCall: suspend () -> ApiResponse<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val response = apiCall()
            if (response.code == 0) {
                val data = ResponseParser.parseData(response)
                when {
                    data != null -> Result.Success(data)
                    Collection::class.java.isAssignableFrom(T::class.java) -> Result.Success(emptyList<Any>() as T)
                    else -> Result.EmptyData()
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error(TAG, "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    private companion object {
        const val TAG = "WebBookSourceApiDataSource"

        /** Version of the app's online-source reading engine, so the server lists only sources it can read. */
        const val ONLINE_SOURCE_ENGINE_VERSION = 1
    }
}
