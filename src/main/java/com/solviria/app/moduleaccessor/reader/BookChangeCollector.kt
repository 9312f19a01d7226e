/*
 * Keeps the open book's reading info current: each emitted Book whose localFilePath equals the
 * accessor's currentFilePath is passed to updateReadingBookInfo, and any other Book is ignored.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.book.Book
import kotlinx.coroutines.flow.FlowCollector

/**
 * 单书变更：更新 currentReadBookInfo（若当前阅读的整书已变更）
 */
internal class BookChangeCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<Book> {
    override suspend fun emit(value: Book) { onBookChanged(value) }

    suspend fun onBookChanged(book: Book) {
        if (book.localFilePath == accessor.currentFilePath) {
            accessor.updateReadingBookInfo(book)
        }
    }
}
