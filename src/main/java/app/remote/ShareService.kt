/*
 * Retrofit endpoints for sharing books: create a share, read its details by shareId, add shared
 * books to the shelf, and run a sensitive-content check on a list of books. addBooksToShelf
 * returns BookDTO values, the same type the bookshelf endpoints return. The sensitive check sits
 * under /api/sensitive instead of /api/share.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.share.AddShareBooksRequest
import com.solviria.app.data.model.dto.request.share.CreateShareBooksRequest
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.share.SensitiveBookDto
import com.solviria.app.data.model.dto.response.share.ShareDTO
import com.solviria.app.data.model.dto.response.share.ShareDetailDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ShareService {

    @POST("/api/share/create")
    suspend fun createShare(@Body request: CreateShareBooksRequest): ApiResponse<ShareDTO>

    @GET("/api/share/detail")
    suspend fun getShareDetail(@Query("shareId") shareId: String): ApiResponse<ShareDetailDTO>

    @POST("/api/share/addToShelf")
    suspend fun addBooksToShelf(@Body request: AddShareBooksRequest): ApiResponse<List<BookDTO>>

    @POST("/api/sensitive/check")
    suspend fun sensitiveCheck(@Body books: List<SensitiveBookRequest>): ApiResponse<List<SensitiveBookDto>>
}
