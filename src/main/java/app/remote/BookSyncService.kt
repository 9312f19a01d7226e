/*
 * Retrofit endpoints for syncing bookmarks with the server. One POST pulls bookmark data as
 * described by a request object. Another uploads a list of bookmark operations in a single batch.
 * The pull returns a typed response, and the save returns an untyped one.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPullRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO
import retrofit2.http.Body
import retrofit2.http.POST

interface BookSyncService {

    @POST("/api/book/sync/v1/data/pull")
    suspend fun pullBookmarkData(@Body request: BookmarkPullRequest): ApiResponse<BookmarkPullResponseDTO>

    @POST("/api/book/sync/v1/operation/save")
    suspend fun saveBookmarkOperations(@Body request: List<BookmarkOperationSaveRequest>): ApiResponse<Any>
}
