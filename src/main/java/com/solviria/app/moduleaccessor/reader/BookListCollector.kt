/*
 * Scans each emitted book list for the first book whose localFilePath matches the accessor's
 * currentFilePath and passes it to updateReadingBookInfo; an empty list or no match changes
 * nothing.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.book.BookListWrapper
import kotlinx.coroutines.flow.FlowCollector

/**
 * 整书变更：更新 currentReadBookInfo（若当前阅读的整书已变更）
 */
internal class BookListCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<BookListWrapper> {
    override suspend fun emit(value: BookListWrapper) { onBookListLoaded(value) }

    suspend fun onBookListLoaded(bookListWrapper: BookListWrapper) {
        bookListWrapper.books.firstOrNull { it.localFilePath == accessor.currentFilePath }
            ?.let { accessor.updateReadingBookInfo(it) }
    }
}
