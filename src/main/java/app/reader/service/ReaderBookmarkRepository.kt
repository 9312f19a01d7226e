/*
 * Declares how the reader syncs bookmarks for a book type, observes them through bookmarksFlow,
 * refreshes them, adds drafts and deletes stored bookmarks in bulk.
 */
package app.reader.service

import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkDraft
import kotlinx.coroutines.flow.SharedFlow

/** The reader's bookmarks, kept by the app per book. */
interface ReaderBookmarkRepository {
    fun syncBookmarkList(bookType: String)

    val bookmarksFlow: SharedFlow<List<ReaderBookmark>>

    fun refreshBookmarks()

    fun addBookmark(bookmark: ReaderBookmarkDraft)

    fun deleteBookmarks(bookmarks: List<ReaderBookmark>)
}
