/*
 * Answers the note repository's questions about books by looking them up in the book repository.
 */
package com.solviria.app.di

import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.note.INoteRepository

internal class NoteCommunicator(
    private val container: AppContainer
) : INoteRepository.ICommunicator {
    /**
     * An unknown book ID yields false, as does a book whose canSyncBusinessData returns false.
     */
    override fun canSyncBookBusinessData(bookId: String): Boolean =
        container.bookRepository.getBookById(bookId)?.canSyncBusinessData() == true

    override fun isExampleBook(bookId: String): Boolean =
        container.bookRepository.isExampleBook(bookId)
}
