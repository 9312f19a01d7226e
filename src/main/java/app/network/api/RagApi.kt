/*
 * Retrofit endpoints for a book's RAG index: query its status with an md5 query parameter, and
 * request a build by posting a RagBuildRequest.
 */
package app.network.api

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.reader.data.model.network.request.RagBuildRequest
import com.solviria.app.reader.data.model.network.response.RagStatusResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RagApi {
    @GET("api/bookshelves/books/rag/status")
    suspend fun getRagStatus(@Query("md5") md5: String): ApiResponse<RagStatusResponse>

    @POST("api/bookshelves/books/rag/build")
    suspend fun buildRag(@Body request: RagBuildRequest): ApiResponse<Any>
}
