/*
 * Implements the book database source by forwarding each call to the book DAO from the migrator's
 * database; when no database is open, reads return an empty list or false and writes do nothing.
 */
package com.solviria.app.data.datasource.local.book.db

import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.manager.GuestDataMigrator
import app.cache.db.BookDao

class BookDatabaseSource(
    private val appDBManager: GuestDataMigrator
) : BookDbDataSource {
    /**
     * Looked up again on every call, so a database that becomes available later is used without
     * rebuilding this source.
     */
    private fun getBookDao(): BookDao? = appDBManager.database?.getBookDao()
    override suspend fun getAllBooks(): List<BookEntity> =
        getBookDao()?.getAll() ?: emptyList()

    override suspend fun deleteBooksByIds(bookIds: List<String>) {
        getBookDao()?.deleteByIds(bookIds)
    }

    override suspend fun insertBooks(books: List<BookEntity>) {
        getBookDao()?.insertAll(books)
    }

    override suspend fun updateBook(book: BookEntity) {
        getBookDao()?.insert(book)
    }

    override suspend fun deleteBook(book: BookEntity) {
        getBookDao()?.deleteById(book.bookId)
    }

    override suspend fun existsAvailableBookBySourceFileMd5(sourceFileMd5: String): Boolean =
        getBookDao()?.existsAvailableBookBySourceFileMd5(sourceFileMd5) ?: false
}
