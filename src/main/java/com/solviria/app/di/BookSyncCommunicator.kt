/*
 * Lets the book repository call back into the container. It reports whether no member is logged
 * in, syncs a book's bookmarks and notes and flushes pending open-book and reading-finished
 * records once that book is ready, and re-syncs unsynced bookmarks and notes when the book list
 * loads.
 */
package com.solviria.app.di

import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.reader.Reader
import app.log.ReaderLogger

internal class BookSyncCommunicator(private val container: AppContainer) : IBookRepository.ICommunicator {

    override fun isNotMemberLogin(): Boolean = !container.userRepository.loginInfo.isMemberLogin

    override suspend fun onBookBusinessSyncReady(bookId: String) {
        container.bookmarkRepository.syncBookmarksByBookId(bookId)
        container.noteRepository.syncNotesByBookId(bookId)
        Reader.analytics.openBookTracker.flushPending()
        container.readingStatRepository.flushReadingFinishedPendingRecords()
    }

    override fun onBookListLoaded() {
        ReaderLogger.debug(container.logTag, "onBookListLoaded")
        container.bookmarkRepository.checkAndSyncAllUnSyncedBookmarks()
        container.noteRepository.checkAndSyncAllUnSyncedNotes()
    }
}
