/*
 * Declares the bookmark repository contract: a shared flow of bookmarks per book, local loading,
 * remote sync, single and batch add or delete, and a communicator that answers login and
 * book-status questions.
 */
package com.solviria.app.data.repository.bookmark

import com.solviria.app.data.model.domain.bookmark.Bookmark
import kotlinx.coroutines.flow.SharedFlow

interface IBookmarkRepository {

    /**
     * The sync handler queries these checks before making any bookmark network call.
     */
    interface ICommunicator {

        fun isMemberLogin(): Boolean

        fun isExampleBook(bookId: String): Boolean

        fun canSyncBookBusinessData(bookId: String): Boolean
    }

    fun getBookmarkListFlow(bookId: String): SharedFlow<List<Bookmark>>

    fun loadLocalBookmarkList(bookId: String)

    fun syncBookmarkList(bookId: String, bookType: String)

    fun addBookmark(bookmark: Bookmark)

    fun deleteBookmark(bookmark: Bookmark)

    fun deleteBookmarks(bookmarks: List<Bookmark>)

    fun checkAndSyncAllUnSyncedBookmarks()

    fun syncBookmarksByBookId(bookId: String)
}
