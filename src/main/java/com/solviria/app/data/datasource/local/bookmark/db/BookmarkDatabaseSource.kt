/*
 * Implements the bookmark data source by passing each call to the bookmark DAO of the database
 * that the guest data migrator holds. The DAO is fetched again on every call, so it follows
 * whichever database the migrator currently exposes. While that database is null, reads return
 * null or an empty list and writes do nothing.
 */
package com.solviria.app.data.datasource.local.bookmark.db

import app.cache.db.BookmarkDao
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.manager.GuestDataMigrator

class BookmarkDatabaseSource(
    private val appDBManager: GuestDataMigrator,
) : BookmarkDataSource {

    /**
     * Null whenever the migrator has no open database, so each caller must handle a missing DAO.
     */
    private fun bookmarkDao(): BookmarkDao? {
        return appDBManager.database?.getBookmarkDao()
    }

    override suspend fun getBookmarkById(id: String): BookmarkEntity? {
        return bookmarkDao()?.getById(id)
    }

    override suspend fun getBookmarksByBookId(bookId: String): List<BookmarkEntity> {
        // The elvis fallback turns a missing database into an empty list, so callers cannot tell
        // it from a book with no bookmarks.
        return bookmarkDao()?.getByBookId(bookId) ?: emptyList()
    }

    override suspend fun saveBookmark(bookmark: BookmarkEntity) {
        // With no database the bookmark is dropped without any error.
        bookmarkDao()?.insert(bookmark)
    }

    override suspend fun deleteBookmark(id: String) {
        bookmarkDao()?.deleteById(id)
    }

    // The DAO is queried with the synced state, which unsynced bookmarks do not have
    override suspend fun getBookIdsOfUnSyncedBookmarks(): List<String> {
        // With no database this returns an empty list, the same as having nothing to report.
        return bookmarkDao()?.getIdsBySyncedState(BookmarkSyncState.SYNCED.value) ?: emptyList()
    }

    override suspend fun updateBookmark(bookmark: BookmarkEntity) {
        bookmarkDao()?.update(bookmark)
    }

    // The DAO is queried with the pending-delete state, which visible bookmarks do not have
    override suspend fun getVisibleBookmarksByBookId(bookId: String): List<BookmarkEntity> {
        return bookmarkDao()?.getPendingDeletesByBookId(bookId, BookmarkSyncState.PENDING_DELETE.value) ?: emptyList()
    }
}
