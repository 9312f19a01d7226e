/*
 * Declares suspend operations on example-book preferences: listing, inserting, deleting and
 * clearing them, and updating a book's pin state, title, author, language or group, each update
 * taking a millisecond timestamp and returning a Boolean.
 */
package com.solviria.app.data.datasource.local.book.example

import com.solviria.app.data.model.pref.BookPref

interface ExampleBookDataSource {
    suspend fun deleteExampleBooks(exampleBooks: List<String>)
    suspend fun updatePinned(bookId: String, pinned: Boolean, pinTime: Long, updatedAtMillis: Long): Boolean
    suspend fun insertBookPrefs(list: List<BookPref>)
    suspend fun updateBookInfo(bookId: String, newTitle: String?, newAuthor: String?, updatedAtMillis: Long, specifiedLang: String?): Boolean
    suspend fun getExampleBookList(): List<BookPref>
    suspend fun updateGroupId(bookId: String, groupId: Int?, updatedAtMillis: Long): Boolean
    suspend fun clearAll()

    /** Copies the bundled PDF-converted EPUB example once and records it. */
    suspend fun saveExamplePdfConvertedEpub()
}
