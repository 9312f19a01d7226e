/*
 * The contract for a source of online-book content: it gives metadata, the chapter list and each
 * chapter's title and content, reports downloads and saves progress. It publishes ready and
 * loading states as StateFlows, and chapter lists can also arrive through a listener along with a
 * request key.
 */
package com.solviria.app.reader

import kotlinx.coroutines.flow.StateFlow

interface OnlineBookSource {
    fun isOpen(): Boolean
    suspend fun loadChapter(chapterIndex: Int): AddToShelfResult
    fun isAvailable(): Boolean
    fun getMetadata(): OnlineBookMetadata
    fun getChapterTitle(chapterIndex: Int): String
    fun getChapterContent(chapterIndex: Int): OnlineChapterContent
    fun getChapters(): List<OnlineBookChapter>
    fun openFile(filePath: String)
    fun close()

    fun setChapterListener(listener: (List<OnlineBookChapter>, requestKey: Int) -> Unit)

    fun saveProgress(locatorJson: String, lastReadAt: Long, isTts: Boolean): String

    fun getBookIdOrEmpty(): String

    fun getChapterCount(): Int
    fun getBookTitle(): String

    fun isChapterDownloaded(chapterIndex: Int): Boolean

    fun observeReady(): StateFlow<Boolean>

    fun observeLoading(): StateFlow<Boolean>
}
