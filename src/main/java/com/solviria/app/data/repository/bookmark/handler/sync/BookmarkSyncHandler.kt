/*
 * Turns bookmark additions and deletions into operation records sent to the bookmark API, and
 * pulls pages of remote operations for a book. Every network call is gated by shouldSync, which
 * asks the communicator about login, book readiness and example-book status. A refused check
 * returns Result.Failed(-1, ...) without calling the API. Single-bookmark methods wrap the list
 * versions, and deletion times come from the injected clock.
 */
package com.solviria.app.data.repository.bookmark.handler.sync

import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.remote.bookmark.BookmarkApi
import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.dto.request.bookmark.BookmarkOperationSaveRequest
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPullRequest
import com.solviria.app.data.model.dto.response.bookmark.BookmarkPullResponseDTO
import com.solviria.app.data.model.mapper.toPayloadDto
import com.solviria.app.data.repository.bookmark.IBookmarkRepository
import app.log.ReaderLogger

class BookmarkSyncHandler(
    private val bookmarkApiDataSource: BookmarkApi,
    private val communicator: IBookmarkRepository.ICommunicator,
    private val currentTimeMillisProvider: () -> Long = System::currentTimeMillis
) {

    companion object {
        private const val TAG = "BookmarkSyncHandler"
        const val DATA_TYPE = "BOOKMARK"
        const val OPERATION_CREATE = "CREATE"
        const val OPERATION_DELETE = "DELETE"
        /**
         * The number of operations requested in each pull call.
         */
        const val PULL_PAGE_SIZE = 50
    }

    suspend fun pullBookmarks(
        bookId: String,
        bookType: String,
        lastSyncId: String
    ): Result<BookmarkPullResponseDTO> {
        // A refused sync yields code -1, so the caller gets a Failed result and no request is
        // made.
        if (!shouldSync(bookId)) {
            return Result.Failed(-1, "no need to pull bookmarks")
        }

        return bookmarkApiDataSource.pullOperations(
            BookmarkPullRequest(
                bookId = bookId,
                bookType = bookType,
                dataType = DATA_TYPE,
                lastSyncId = lastSyncId,
                size = PULL_PAGE_SIZE
            )
        )
    }

    /**
     * The checks run in order: login, then book readiness, then example book. The first failing
     * check logs and returns false, and the later communicator calls are skipped.
     */
    fun shouldSync(bookId: String): Boolean {
        if (!communicator.isMemberLogin()) {
            ReaderLogger.debug(
                TAG,
                "shouldSync: current user is not member login, bookId=$bookId"
            )
            return false
        }

        if (!communicator.canSyncBookBusinessData(bookId)) {
            ReaderLogger.warn(
                TAG,
                "shouldSync: book metadata not ready, bookId=$bookId"
            )
            return false
        }

        if (communicator.isExampleBook(bookId)) {
            ReaderLogger.warn(
                TAG,
                "shouldSync: example book won't sync, bookId=$bookId"
            )
            return false
        }

        return true
    }

    suspend fun syncAddBookmark(bookmark: Bookmark): Result<Any?> {
        return syncAddBookmarks(listOf(bookmark))
    }

    suspend fun syncAddBookmarks(bookmarks: List<Bookmark>): Result<Any?> {
        // If any bookmark's book fails shouldSync, the whole batch is rejected before any request.
        // An empty list skips this loop and still calls saveOperations with an empty list.
        bookmarks.forEach { bookmark ->
            if (!shouldSync(bookmark.bookId)) {
                return Result.Failed(-1, "no need to sync add bookmarks")
            }
        }

        // Each bookmark becomes one CREATE operation carrying its own clientOperationTime and its
        // payload serialized to JSON. All operations go out in a single call.
        return bookmarkApiDataSource.saveOperations(
            bookmarks.map { bookmark ->
                BookmarkOperationSaveRequest(
                    bookId = bookmark.bookId,
                    bookType = bookmark.bookType,
                    dataType = DATA_TYPE,
                    operation = OPERATION_CREATE,
                    clientOperationTime = bookmark.clientOperationTime,
                    data = MoshiProvider.toJson(bookmark.toPayloadDto())
                )
            }
        )
    }

    suspend fun syncDeleteBookmark(bookmark: Bookmark): Result<Any?> {
        return syncDeleteBookmarks(listOf(bookmark))
    }

    suspend fun syncDeleteBookmarks(bookmarks: List<Bookmark>): Result<Any?> {
        // Duplicates by id keep only their first occurrence. For example, [a(id=1), b(id=1),
        // c(id=2)] becomes [a, c]. Unlike syncAddBookmarks, an empty result returns Success(null)
        // without calling the API.
        val uniqueBookmarks = bookmarks.distinctBy { it.id }
        if (uniqueBookmarks.isEmpty()) {
            return Result.Success(null)
        }

        if (uniqueBookmarks.isNotEmpty()) {
            uniqueBookmarks.forEach { bookmark ->
                if (!shouldSync(bookmark.bookId)) {
                    return Result.Failed(-1, "no need to sync delete bookmark")
                }
            }
        }

        // Sends one DELETE operation per unique bookmark in a single call. The clock is invoked
        // once per entry, so entries in one batch can carry different times.
        return bookmarkApiDataSource.saveOperations(
            uniqueBookmarks.map { bookmark ->
                BookmarkOperationSaveRequest(
                    bookId = bookmark.bookId,
                    bookType = bookmark.bookType,
                    dataType = DATA_TYPE,
                    operation = OPERATION_DELETE,
                    // Deletions are stamped with the current time, not the bookmark's own operation time
                    clientOperationTime = currentTimeMillisProvider.invoke(),
                    data = MoshiProvider.toJson(bookmark.toPayloadDto())
                )
            }
        )
    }
}
