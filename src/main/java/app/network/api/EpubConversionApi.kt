/*
 * Retrofit endpoints for converting a shelf book to EPUB: check whether conversion seats are full,
 * start a conversion, and fetch one book's conversion status.
 */
package app.network.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.network.api.ConversionStatus
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface EpubConversionApi {
    @GET("api/bookshelves/books/toepub/status")
    suspend fun getToEpubStatus(): ApiResponse<SeatStatusResp>

    /**
     * bookId fills the {bookId} path segment, so it goes into the URL.
     */
    @GET("api/bookshelves/books/toepub/{bookId}")
    suspend fun getToEpubResult(@Path("bookId") bookId: String): ApiResponse<ConversionStatus>

    @POST("api/bookshelves/books/toepub")
    suspend fun startToEpub(@Body request: EpubConversionRequest): ApiResponse<Any>
}
