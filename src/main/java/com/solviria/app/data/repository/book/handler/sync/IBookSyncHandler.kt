/*
 * Contract for syncing the book list: report books needing sync, trigger a fetch, collect results.
 */
package com.solviria.app.data.repository.book.handler.sync

import com.solviria.app.data.model.domain.book.Book
import kotlinx.coroutines.flow.Flow

interface IBookSyncHandler {
    val syncBookListFlow: Flow<List<Book>>
    fun manualSyncBookList()
    fun updateNeedSyncBookMap(bookMap: Map<String, Book>)
}
