/*
 * Implements the book remote API. Each call is sent through one of three service interfaces, which
 * the injected client creates on first use, and the reply is wrapped in a Result. Calls that
 * return data go through executeRequest, which checks the response code, parses the payload and
 * maps a missing payload to an empty value. Calls that only need an outcome go through
 * executeActionRequest, which ignores the payload and yields Unit. Both helpers run on
 * Dispatchers.IO and turn every thrown Throwable into a logged Result.Error, so callers only ever
 * receive a Result.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.data.model.dto.request.UpdateReadingRecordsRequest
import com.solviria.app.data.model.dto.request.RenameBookRequest
import com.solviria.app.data.model.dto.request.SelectCoverRequest
import com.solviria.app.data.model.dto.request.DeletePreCheckRequest
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.core.utils.ContentTypes
import com.solviria.app.data.model.dto.request.AddBookMetadataRequest
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.BindBookFileRequest
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.response.BookCategoryInfoDTO
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.data.model.dto.response.DeletePreCheckDto
import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO
import com.solviria.app.data.model.dto.response.RecommendCoverDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.upload2.ResponseParser
import app.remote.BookshelfService
import app.remote.ReadingRecordService
import app.remote.StoreService
import java.io.File

/**
 * 书籍远程数据源实现
 * 封装所有 HTTP 请求和 Response 解析
 */
internal class BookApiDataSource(
    private val retrofitClient: LoggingApiClient
) : BookApi {
    
    /**
     * Built on the first access and reused after that. Kotlin's default lazy mode is synchronized,
     * so concurrent first calls still create a single service instance.
     */
    internal val bookService by lazy { 
        retrofitClient.createService(BookshelfService::class.java) 
    }
    
    internal val readingRecordService by lazy { 
        retrofitClient.createService(ReadingRecordService::class.java) 
    }
    
    internal val storeService by lazy { 
        retrofitClient.createService(StoreService::class.java) 
    }
    
    /**
     * Uses the store service, as do the genre and category calls. Book operations use bookService.
     */
    override suspend fun getRecommendBooks(): Result<List<RecommendBookInfoDTO>> =
        executeRequest { storeService.getClassicalRecommendations() }
    
    override suspend fun queryRecommendCover(
        request: QueryRecommendCoverRequest
    ): Result<RecommendCoverDTO> =
        executeRequest { bookService.recommendCovers(request) }

    override suspend fun addBook(addBookRequest: AddBookRequest): Result<List<BookDTO>> =
        executeRequest { bookService.addBooks(addBookRequest) }
    
    override suspend fun bindBookFile(request: BindBookFileRequest): Result<BookDTO> =
        executeRequest { bookService.bindBookFile(request) }
    
    /**
     * Goes through the action path, so a success carries Unit rather than any data the server
     * returns.
     */
    override suspend fun convertBooks(bookIdList: List<String>): Result<Any> =
        executeActionRequest { bookService.convertBooks(bookIdList) }
    
    override suspend fun getBook(bookId: String): Result<BookDTO> =
        executeRequest { bookService.getBook(bookId) }
    
    override suspend fun getRecommendBooksByCategory(
        categoryId: String?,
        pageIndex: Int,
        pageSize: Int
    ): Result<List<RecommendBookInfoDTO>> =
        executeRequest { storeService.getClassicalBooksByGenre(categoryId, pageIndex, pageSize) }
    
    /**
     * The keys are sent as one comma-joined string, so ["font", "theme"] goes out as "font,theme".
     */
    override suspend fun getCustomizations(
        bookId: String,
        keyList: List<String>
    ): Result<List<CustomizationDTO>> =
        executeRequest { bookService.getCustomizations(bookId, keyList.joinToString(",")) }

    override suspend fun addBookMetadata(request: List<AddBookMetadataRequest>): Result<List<BookDTO>> =
        executeRequest { bookService.addBookMetadata(request) }
    
    override suspend fun getBooks(): Result<List<BookDTO>> =
        executeRequest { bookService.getBooks() }
    
    override suspend fun getBookCategories(): Result<List<BookCategoryInfoDTO>> =
        executeRequest { storeService.getClassicalGenres() }
    
    override suspend fun updateReadingRecords(
        bookId: String,
        progress: String,
        currentPosition: String,
        lastReadAt: Long
    ): Result<Any> =
        executeActionRequest {
            // The request object is built here from the four arguments, in the constructor's
            // order.
            readingRecordService.updateReadingRecords(UpdateReadingRecordsRequest(bookId, progress, currentPosition, lastReadAt))
        }

    /**
     * Builds a multipart upload with two parts: the book id as a plain-text body, and the image
     * under the form field "file", using the file's own name as the filename.
     */
    override suspend fun uploadCustomCover(bookId: String, coverFile: File): Result<Any> {
        val textMediaType = ContentTypes.TEXT_PLAIN.toMediaType()
        val bookIdBody = bookId.toRequestBody(textMediaType)
        // OkHttp reads a file-backed body when the request is written, not here. The file must
        // therefore still exist when the call runs.
        val requestFile = coverFile.asRequestBody(ContentTypes.IMAGE_ANY.toMediaType())
        val coverPart = MultipartBody.Part.createFormData(
            "file",
            coverFile.name,
            requestFile
        )
        // Only the network call moves to the IO dispatcher. The bodies above are built on the
        // caller's thread.
        return executeActionRequest { bookService.uploadBookCover(bookIdBody, coverPart) }
    }
    
    override suspend fun pinBook(bookList: List<PinBookRequest>): Result<Any> =
        executeActionRequest { bookService.pinBook(bookList) }
    
    override suspend fun renameBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String,
        specifiedLang: String
    ): Result<Any> =
        executeActionRequest { bookService.renameBook(RenameBookRequest(bookId, newBookTitle, newAuthor, specifiedLang)) }
    
    override suspend fun selectCover(
        bookId: String,
        coverSource: String,
        candidateId: String
    ): Result<Any> =
        executeActionRequest { bookService.selectCover(SelectCoverRequest(bookId = bookId, coverSource = coverSource, candidateId = candidateId)) }
    
    override suspend fun updateCustomizations(
        request: CustomizationRequest
    ): Result<Any> =
        executeActionRequest { bookService.updateCustomizations(request) }
    
    override suspend fun deleteBooks(bookIdList: List<String>): Result<Any> =
        executeActionRequest { bookService.deleteBooks(bookIdList) }

    /**
     * Unlike deleteBooks, this returns the parsed check result, so it goes through the data path.
     */
    override suspend fun deletePreCheck(bookIds: List<String>): Result<DeletePreCheckDto> =
        executeRequest { bookService.preCheckDelete(DeletePreCheckRequest(bookIds)) }

    /**
     * 在 IO 线程执行请求并解析响应
     * code 为 0 且无数据时：集合类型返回空集合，其他类型返回 EmptyData
     */
    private suspend inline fun <reified T : Any> executeRequest(
        crossinline apiCall: suspend () -> ApiResponse<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        // Any exception from the call or from parsing is caught below, so this function returns a
        // Result instead of throwing.
        try {
            val response = apiCall()
            // Code 0 is the only value treated as success. Any other code becomes Failed with the
            // server's own code and message.
            if (response.code == 0) {
                val data = ResponseParser.parseData(response)
                // A null result from parseData means the payload was absent, even though the code
                // was 0.
                if (data == null) {
                    // Because T is reified, this checks the erased runtime class. For getBooks, T
                    // is List, which is a Collection, so a missing payload becomes
                    // Success(emptyList()). For getBook, T is BookDTO, so it becomes EmptyData.
                    if (Collection::class.java.isAssignableFrom(T::class.java)) {
                        Result.Success(emptyList<Any>() as T)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(data)
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            // Every failure is logged under the tag "OKHTTP" before it is wrapped.
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    /**
     * 在 IO 线程执行不关心返回数据的请求，成功时返回 Unit
     */
    private suspend inline fun executeActionRequest(
        crossinline apiCall: suspend () -> ApiResponse<*>
    ): Result<Any> = withContext(Dispatchers.IO) {
        try {
            val response = apiCall()
            if (response.code == 0) {
                // The parsed value is thrown away. If parseData throws, though, the call ends as
                // Result.Error even though the code was 0.
                ResponseParser.parseData(response)
                Result.Success(Unit)
            } else {
                // Failures are mapped the same way as in executeRequest, so callers can handle
                // both helpers' results alike.
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }
}
