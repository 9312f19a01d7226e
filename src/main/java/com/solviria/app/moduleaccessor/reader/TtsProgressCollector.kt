/*
 * Saves TTS locators for the open book only while no currentBookId is set: the book id comes from
 * readingBookInfoState, a missing or empty id skips the save, and a null locator is stored as an
 * empty string.
 */
package com.solviria.app.moduleaccessor.reader

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

/**
 * TTS 进度收集：保存到 DB
 */
internal class TtsProgressCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<Locator?> {
    override suspend fun emit(value: Locator?) { saveLocatorTts(value) }

    suspend fun saveLocatorTts(value: Locator?) {
        if (accessor.currentBookId != null) return
        val bookId = accessor.readingBookInfoState.value?.bookId
        if (bookId.isNullOrEmpty()) return
        val locatorJson = value?.toJSON()?.toString().orEmpty()
        accessor.bookRepository.updateTtsProgress(bookId, locatorJson)
    }
}
