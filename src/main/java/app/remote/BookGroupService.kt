/*
 * Retrofit endpoints for bookshelf groups: create, update, delete, list, pin, and move books into
 * a group. Create, update and delete share one path and differ only by HTTP method. Delete is
 * declared through @HTTP with hasBody, because Retrofit's @DELETE cannot carry a @Body. Pinning
 * sends a list of pin requests in one call, and create and update both return the resulting group
 * info.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.CreateGroupRequest
import com.solviria.app.data.model.dto.request.DeleteGroupRequest
import com.solviria.app.data.model.dto.request.MoveBookToGroupRequest
import com.solviria.app.data.model.dto.request.PinGroupRequest
import com.solviria.app.data.model.dto.request.UpdateGroupRequest
import com.solviria.app.data.model.dto.response.LibraryGroupInfoDTO
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT

interface BookGroupService {

    @POST("/api/bookshelves/book-group")
    suspend fun createGroup(@Body request: CreateGroupRequest): ApiResponse<LibraryGroupInfoDTO>

    @PUT("/api/bookshelves/book-group")
    suspend fun updateGroup(@Body request: UpdateGroupRequest): ApiResponse<LibraryGroupInfoDTO>

    @HTTP(method = "DELETE", path = "/api/bookshelves/book-group", hasBody = true)
    suspend fun deleteGroup(@Body request: DeleteGroupRequest): ApiResponse<Any>

    @GET("/api/bookshelves/book-group/list")
    suspend fun getLibraryGroups(): ApiResponse<List<LibraryGroupInfoDTO>>

    @POST("/api/bookshelves/book-group/pin/update")
    suspend fun pinGroups(@Body request: List<PinGroupRequest>): ApiResponse<Any>

    @POST("/api/bookshelves/book-group/move-books")
    suspend fun moveBooksToGroup(@Body request: MoveBookToGroupRequest): ApiResponse<Any>
}
