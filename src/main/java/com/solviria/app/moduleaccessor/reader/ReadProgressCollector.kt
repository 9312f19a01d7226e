package com.solviria.app.moduleaccessor.reader

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

/**
 * 阅读进度收集：保存到 DB
 */
internal class ReadProgressCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) { saveLocator(value) }

    /**
     * Saves only when currentBookId is null and the reading book info has a non-empty bookId;
     * otherwise the locator is dropped silently.
     */
    suspend fun saveLocator(value: Locator) {
        if (accessor.currentBookId != null) return
        // Read under publishReadingBookInfo's lock: the previous save's update of the open book passes
        // the book info through null, and a save reading that null was dropped.
        val bookId = synchronized(accessor.readingBookInfoState) { accessor.readingBookInfoState.value?.bookId }
        if (bookId.isNullOrEmpty()) return
        // The locator is stored as its JSON string form.
        accessor.bookRepository.updateReadProgress(bookId, value.toJSON().toString())
    }
}
