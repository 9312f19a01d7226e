/*
 * Answers the bookmark repository from container state: whether a book may sync business data
 * (false when the book is not found), whether it is an example book, and whether the current login
 * type is a member login.
 */
package com.solviria.app.di

import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.bookmark.IBookmarkRepository

internal class BookmarkSyncCommunicator(private val container: AppContainer) : IBookmarkRepository.ICommunicator {
    override fun canSyncBookBusinessData(bookId: String): Boolean =
        container.bookRepository.getBookById(bookId)?.canSyncBusinessData() ?: false

    override fun isExampleBook(bookId: String): Boolean =
        container.bookRepository.isExampleBook(bookId)

    override fun isMemberLogin(): Boolean =
        LoginType.isMemberLogin(container.userRepository.loginTypeFlow.value)
}
