/*
 * Declares the suspending remote contract for books: listing and fetching, adding with metadata
 * and file binding, deleting with a pre-check, converting, pinning, renaming, recommendations and
 * categories, cover choice and upload, per-book customizations and reading records. Each call
 * returns a Result that wraps a DTO, or Result<Any> when the caller only needs to know whether it
 * succeeded.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.model.Result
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
import java.io.File

interface BookApi {

    suspend fun getBook(bookId: String): Result<BookDTO>

    suspend fun getBooks(): Result<List<BookDTO>>

    suspend fun deleteBooks(bookIdList: List<String>): Result<Any>

    /**
     * Takes the same kind of id list as deleteBooks, so its DeletePreCheckDto can be inspected
     * before the deletion is sent.
     */
    suspend fun deletePreCheck(bookIds: List<String>): Result<DeletePreCheckDto>

    suspend fun convertBooks(bookIdList: List<String>): Result<Any>

    /**
     * One AddBookRequest yields a List of BookDTO, so a single add can report several books.
     */
    suspend fun addBook(addBookRequest: AddBookRequest): Result<List<BookDTO>>

    suspend fun addBookMetadata(request: List<AddBookMetadataRequest>): Result<List<BookDTO>>

    suspend fun bindBookFile(request: BindBookFileRequest): Result<BookDTO>

    suspend fun pinBook(bookList: List<PinBookRequest>): Result<Any>

    suspend fun getRecommendBooks(): Result<List<RecommendBookInfoDTO>>

    /**
     * categoryId may be null; pageIndex and pageSize choose one page of recommendations.
     */
    suspend fun getRecommendBooksByCategory(
        categoryId: String?,
        pageIndex: Int,
        pageSize: Int
    ): Result<List<RecommendBookInfoDTO>>

    suspend fun getBookCategories(): Result<List<BookCategoryInfoDTO>>

    suspend fun queryRecommendCover(
        request: QueryRecommendCoverRequest
    ): Result<RecommendCoverDTO>

    /**
     * The chosen cover is identified by the pair coverSource and candidateId for the given bookId.
     */
    suspend fun selectCover(
        bookId: String,
        coverSource: String,
        candidateId: String
    ): Result<Any>

    suspend fun renameBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String,
        specifiedLang: String
    ): Result<Any>

    /**
     * keyList names which customization entries to fetch for bookId.
     */
    suspend fun getCustomizations(
        bookId: String,
        keyList: List<String>
    ): Result<List<CustomizationDTO>>

    suspend fun updateCustomizations(
        request: CustomizationRequest
    ): Result<Any>

    /**
     * The executors in this package for this call and for updateReadingRecords turn a server code
     * of 0 into Result.Success(Unit).
     */
    suspend fun uploadCustomCover(bookId: String, coverFile: File): Result<Any>

    suspend fun updateReadingRecords(
        bookId: String,
        progress: String,
        currentPosition: String,
        lastReadAt: Long
    ): Result<Any>
}
