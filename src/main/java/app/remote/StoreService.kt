/*
 * Retrofit endpoints for the book store: classical books by genre, genre and recommendation lists,
 * AI search tips, store information and book source submission, web book search, online sources
 * for one book, and a cover lookup by title. The endpoints name their paging differently.
 * Classical books take pageIndex and pageSize, while web search takes page and size.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.SubmitBookSourceRequest
import com.solviria.app.data.model.dto.response.BookCategoryInfoDTO
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO
import com.solviria.app.data.model.dto.response.WebBookOnlineSourceDetailDTO
import com.solviria.app.data.model.dto.response.WebBookSearchPageDTO
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StoreService {

    /**
     * The Kotlin parameter categoryId is sent as genreId. When it is null, Retrofit leaves it out
     * of the query.
     */
    @GET("/api/stores/books/classical/list")
    suspend fun getClassicalBooksByGenre(
        @Query("genreId") categoryId: String?,
        @Query("pageIndex") pageIndex: Int,
        @Query("pageSize") pageSize: Int
    ): ApiResponse<List<RecommendBookInfoDTO>>

    @GET("/api/stores/books/classical/genres")
    suspend fun getClassicalGenres(): ApiResponse<List<BookCategoryInfoDTO>>

    @GET("/api/stores/books/classical/recommendations")
    suspend fun getClassicalRecommendations(): ApiResponse<List<RecommendBookInfoDTO>>

    @GET("/api/stores/books/aisearch/tips")
    suspend fun getAiSearchTips(): ApiResponse<List<ExamplePromptGroupDTO>>

    @GET("/api/stores")
    suspend fun getStoreInfo(): ApiResponse<BookSourceInfoDTO>

    @POST("/api/stores")
    suspend fun submitBookSource(@Body request: SubmitBookSourceRequest): ApiResponse<Any>

    @GET("/api/book-works/v3/search")
    suspend fun searchWebBooks(
        @Query("keyword") keyword: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<WebBookSearchPageDTO>

    @GET("/api/book-online-source/v1/{bookUnifiedId}/sources")
    suspend fun getOnlineSources(
        @Path("bookUnifiedId") bookUnifiedId: String,
        @Query("engineVersion") engineVersion: Int
    ): ApiResponse<WebBookOnlineSourceDetailDTO>

    /**
     * Returns the cover as a bare String payload. The title goes in the query string, URL-encoded
     * by Retrofit.
     */
    @GET("/api/stores/books/coversearch")
    suspend fun getBookCover(@Query("title") title: String): ApiResponse<String>
}
