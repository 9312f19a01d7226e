/*
 * Saves a book and returns its row id, updating the row its positive id names and inserting
 * otherwise.
 */
package org.readium.r2.shared.data.db.dao

import org.readium.r2.shared.data.db.entity.BookEntity

suspend fun BookDao.upsertBook(book: BookEntity): Long {
    return if (book.id <= 0L) {
        insertBook(book)
    } else {
        val updateResult = updateBook(book)
        if (updateResult > 0) {
            book.id
        } else {
            insertBook(book)
        }
    }
}
