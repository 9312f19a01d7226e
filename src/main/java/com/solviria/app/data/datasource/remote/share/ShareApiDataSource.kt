/*
 * Implements ShareApi on top of a ShareService that the injected LoggingApiClient builds on first
 * use. Each method moves to Dispatchers.IO, calls one service endpoint and maps the reply into
 * Result. A code of 0 with data gives Success. Any other code gives Failed. Anything thrown is
 * logged and returned as Error. The lazy service is the only state the methods share.
 */
package com.solviria.app.data.datasource.remote.share

import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.remote.ShareService
import com.solviria.app.core.model.Result
import app.upload2.ResponseParser
import com.solviria.app.data.model.dto.request.share.AddShareBooksRequest
import com.solviria.app.data.model.dto.request.share.CreateShareBooksRequest
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.share.SensitiveBookDto
import com.solviria.app.data.model.dto.response.share.ShareDTO
import com.solviria.app.data.model.dto.response.share.ShareDetailDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分享API实现类
 *
 * 设计说明：
 * - 使用lazy初始化ShareService
 * - 使用Result类型返回结果与错误
 */
class ShareApiDataSource(
    private val retrofitClient: LoggingApiClient
) : ShareApi {
    /**
     * Built once, on the first getApi call. Kotlin's default lazy is synchronized, so concurrent
     * IO calls share one instance.
     */
    private val apiService: ShareService by lazy {
        createApi()
    }

    private fun getApi(): ShareService {
        return apiService
    }

    private fun createApi(): ShareService {
        return retrofitClient.createService(ShareService::class.java)
    }

    // ==================== 分享相关方法 ====================

    override suspend fun createShare(request: CreateShareBooksRequest): Result<ShareDTO> = withContext(Dispatchers.IO) {
        try {
            val response = getApi().createShare(request)
            // Only code 0 counts as success; the data may still be absent, which the next steps
            // handle.
            if (response.code == 0) {
                val data = ResponseParser.extractData(response)
                // Single-object calls treat missing data as EmptyData rather than Success, so
                // callers must handle that case separately.
                if (data != null) Result.Success(data) else Result.EmptyData()
            } else {
                // Keeps the server's code and message unchanged; for example, a code of 1 becomes
                // Failed(1, message).
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            // All four methods use the same tag and message, and the exception is passed along for
            // its stack trace.
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun getShareDetail(shareId: String): Result<ShareDetailDTO> = withContext(Dispatchers.IO) {
        try {
            val response = getApi().getShareDetail(shareId)
            if (response.code == 0) {
                val data = ResponseParser.extractData(response)
                if (data != null) Result.Success(data) else Result.EmptyData()
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun addShareBooks(request: AddShareBooksRequest): Result<List<BookDTO>> = withContext(Dispatchers.IO) {
        try {
            // The service method is named addBooksToShelf, and it backs the interface's
            // addShareBooks.
            val response = getApi().addBooksToShelf(request)
            if (response.code == 0) {
                val data = ResponseParser.extractData(response)
                // List calls turn null data into an empty list, so code 0 always yields Success
                // and never EmptyData.
                Result.Success(data ?: emptyList())
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun sensitiveCheck(books: List<SensitiveBookRequest>): Result<List<SensitiveBookDto>> = withContext(Dispatchers.IO) {
        try {
            val response = getApi().sensitiveCheck(books)
            if (response.code == 0) {
                val data = ResponseParser.extractData(response)
                // Same rule as addShareBooks: null data becomes an empty list, so an empty result
                // and a missing one look alike to callers.
                Result.Success(data ?: emptyList())
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }
}
