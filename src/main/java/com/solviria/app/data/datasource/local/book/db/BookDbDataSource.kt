/*
 * Declares suspend operations for reading, inserting, updating and deleting stored book entities,
 * and for checking whether an available book matches a source-file MD5.
 */
package com.solviria.app.data.datasource.local.book.db

import com.solviria.data.db.entity.BookEntity

interface BookDbDataSource {

    suspend fun getAllBooks(): List<BookEntity>

    suspend fun deleteBooksByIds(bookIds: List<String>)

    suspend fun insertBooks(books: List<BookEntity>)

    suspend fun updateBook(book: BookEntity)

    suspend fun deleteBook(book: BookEntity)

    suspend fun existsAvailableBookBySourceFileMd5(sourceFileMd5: String): Boolean
}
