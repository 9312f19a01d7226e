/*
 * Applies Reader progress events only for the online session whose id matches currentBookId and
 * only while the logged-in userId equals currentUserId. An event that passes both checks first
 * updates the in-memory TTS or reading progress JSON. It then reaches the database only when
 * reading book info exists and the session's book id equals that book info's id.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.OnlineBookProgressEvent
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reader ProgressEvent 更新：将 Reader 回调的进度写入 ReadModule 和 DB
 */
internal class ReaderProgressEventCollector(private val accessor: ReaderModuleAccessor) : FlowCollector<OnlineBookProgressEvent> {
    override suspend fun emit(value: OnlineBookProgressEvent) { onProgressEvent(value) }

    suspend fun onProgressEvent(event: OnlineBookProgressEvent) {
        if (event.sessionId != accessor.currentBookId) return
        val userId = accessor.userRepository.loginInfoFlow.value?.userId
        if (accessor.currentUserId != userId) return
        if (event.isTts) accessor.currentTtsProgressJson = event.locatorJson else accessor.currentProgressJson = event.locatorJson
        val bookId = accessor.readingBookInfoState.value?.bookId ?: return
        val bookSource = Reader.getOnlineBookSession(event.sessionId)
        if (bookSource?.getBookIdOrEmpty() != bookId) return
        if (event.isTts) {
            accessor.bookRepository.updateTtsProgress(bookId, event.locatorJson)
        } else {
            accessor.bookRepository.updateReadProgress(bookId, event.locatorJson)
        }
    }
}
