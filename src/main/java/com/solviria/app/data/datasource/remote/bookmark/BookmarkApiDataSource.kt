/*
 * Implements BookmarkApi over a BookSyncService created from the LoggingApiClient. Each call
 * switches to Dispatchers.IO and passes its service call to executeRequest, whose Result is
 * returned as is.
 */
package com.solviria.app.data.datasource.remote.bookmark

import com.solviria.app.core.network.executeRequest
import app.network2.LoggingApiClient
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPullRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.remote.BookSyncService

class BookmarkApiDataSource(
    private val retrofitClient: LoggingApiClient
) : BookmarkApi {

    /**
     * Created lazily, so the service is built on the first bookmark call rather than when the data
     * source is constructed, and then reused.
     */
    private val api by lazy {
        retrofitClient.createService(BookSyncService::class.java)
    }

    override suspend fun pullOperations(
        request: BookmarkPullRequest
    ): Result<BookmarkPullResponseDTO> = withContext(Dispatchers.IO) {
        executeRequest<BookmarkPullResponseDTO> {
            api.pullBookmarkData(request)
        }
    }

    override suspend fun saveOperations(
        request: List<BookmarkOperationSaveRequest>
    ): Result<Any> = withContext(Dispatchers.IO) {
        // The type argument is inferred from the Result<Any> return type, whereas pullOperations
        // names BookmarkPullResponseDTO explicitly.
        executeRequest {
            api.saveBookmarkOperations(request)
        }
    }
}
