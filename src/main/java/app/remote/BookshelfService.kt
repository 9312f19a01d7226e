/*
 * Retrofit endpoints for the bookshelf: listing and fetching books, adding books or their
 * metadata, covers, file binding, renaming, pinning, deletion and per-book customizations. Every
 * method is a suspend function that returns an ApiResponse wrapper. Each path starts with a slash,
 * so Retrofit resolves it against the base URL's host and drops any path on that URL. Deletion is
 * split into a pre-check POST and a separate DELETE request.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.AddBookMetadataRequest
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.BindBookFileRequest
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.DeletePreCheckRequest
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.request.RenameBookRequest
import com.solviria.app.data.model.dto.request.SelectCoverRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.data.model.dto.response.DeletePreCheckDto
import com.solviria.app.data.model.dto.response.RecommendCoverDTO
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface BookshelfService {

    @GET("/api/bookshelves/v2/books")
    suspend fun getBooks(): ApiResponse<List<BookDTO>>

    @GET("/api/bookshelves/books/{bookId}")
    suspend fun getBook(@Path("bookId") bookId: String): ApiResponse<BookDTO>

    @POST("/api/bookshelves/books")
    suspend fun addBooks(@Body request: AddBookRequest): ApiResponse<List<BookDTO>>

    @POST("/api/bookshelves/books/metadata")
    suspend fun addBookMetadata(@Body request: List<AddBookMetadataRequest>): ApiResponse<List<BookDTO>>

    @Multipart
    @POST("/api/bookshelves/books/cover/upload")
    suspend fun uploadBookCover(
        @Part("bookId") bookId: RequestBody,
        @Part file: MultipartBody.Part
    ): ApiResponse<Any>

    @POST("/api/bookshelves/books/cover/recommendations/query")
    suspend fun recommendCovers(@Body request: QueryRecommendCoverRequest): ApiResponse<RecommendCoverDTO>

    @POST("/api/bookshelves/books/cover/select")
    suspend fun selectCover(@Body request: SelectCoverRequest): ApiResponse<Any>

    @POST("/api/bookshelves/books/file")
    suspend fun bindBookFile(@Body request: BindBookFileRequest): ApiResponse<BookDTO>

    @POST("/api/bookshelves/books/rename")
    suspend fun renameBook(@Body request: RenameBookRequest): ApiResponse<Any>

    @POST("/api/bookshelves/books/pre-check")
    suspend fun preCheckDelete(@Body request: DeletePreCheckRequest): ApiResponse<DeletePreCheckDto>

    @HTTP(method = "DELETE", path = "/api/bookshelves/books", hasBody = true)
    suspend fun deleteBooks(@Body bookIdList: List<String>): ApiResponse<Any>

    @POST("/api/bookshelves/books/convert")
    suspend fun convertBooks(@Body bookIdList: List<String>): ApiResponse<Any>

    @POST("/api/bookshelves/books/pin/update")
    suspend fun pinBook(@Body bookList: List<PinBookRequest>): ApiResponse<Any>
    
    /**
     * Both values go in the query string, URL-encoded by Retrofit. Neither can be null, since both
     * parameters are non-nullable.
     */
    @GET("/api/bookshelves/books/customizations")
    suspend fun getCustomizations(
        @Query("bookId") bookId: String,
        @Query("key") key: String
    ): ApiResponse<List<CustomizationDTO>>

    /**
     * Writes customizations through the same path the GET above reads, told apart only by the HTTP
     * method.
     */
    @POST("/api/bookshelves/books/customizations")
    suspend fun updateCustomizations(@Body request: CustomizationRequest): ApiResponse<Any>
}
