/*
 * Declares the bookmark storage operations: lookup by ID or by book, save, update, delete, and
 * queries for unsynced book IDs and for the bookmarks a book shows.
 */
package com.solviria.app.data.datasource.local.bookmark.db

import com.solviria.data.db.entity.BookmarkEntity

interface BookmarkDataSource {
    suspend fun getBookmarkById(id: String): BookmarkEntity?
    suspend fun getBookmarksByBookId(bookId: String): List<BookmarkEntity>
    suspend fun saveBookmark(bookmark: BookmarkEntity)
    suspend fun deleteBookmark(id: String)
    suspend fun getBookIdsOfUnSyncedBookmarks(): List<String>
    suspend fun updateBookmark(bookmark: BookmarkEntity)
    suspend fun getVisibleBookmarksByBookId(bookId: String): List<BookmarkEntity>
}
