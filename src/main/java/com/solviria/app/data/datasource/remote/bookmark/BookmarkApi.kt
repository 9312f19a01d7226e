/*
 * Declares the remote bookmark sync contract: pull fetches operations selected by a
 * BookmarkPullRequest, and save sends a batch of operations and reports only success or failure.
 */
package com.solviria.app.data.datasource.remote.bookmark

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPullRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO

interface BookmarkApi {
    suspend fun pullOperations(request: BookmarkPullRequest): Result<BookmarkPullResponseDTO>

    suspend fun saveOperations(request: List<BookmarkOperationSaveRequest>): Result<Any>
}
