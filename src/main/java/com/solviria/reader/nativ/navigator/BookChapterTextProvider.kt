/*
 * Supplies the body text of one chapter to the search text extractor. It reads through the
 * fragment's online chapter source when one is set, and otherwise from the local book. It then
 * drops everything up to the chapter title. A missing chapter, null text or any exception yields
 * null.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.ChapterTextReader
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.search.TextExtractor

/**
 * 供 [TextExtractor] 使用的章节纯文本提供器：从本地 / 在线源读取某一章并剥离顶部标题。
 */
internal class BookChapterTextProvider(
    private val chapters: List<BookChapter>,
    private val fragment: NativeNavigatorFragment,
    private val book: Book,
) : TextExtractor.ChapterTextProvider {
    override suspend fun textFor(chapterIndex: Int): String? {
        val chapter = chapters.getOrNull(chapterIndex) ?: return null
        return try {
            val onlineSource: OnlineBookSource? = fragment.onlineChapterSource
            val rawText = if (onlineSource != null) {
                onlineSource.getChapterText(chapterIndex)
            } else {
                ChapterTextReader.getChapterText(book, chapter)
            }
            if (rawText == null) return null
            // 去掉标题及其之前的内容，只保留正文。
            val title = chapter.title
            // Only the first occurrence of the title is cut, and a blank or absent title leaves
            // the text as is. E.g. "\nCh 1\n\nBody" with title "Ch 1" becomes "\n\nBody", then
            // "Body".
            if (title.isBlank() || !rawText.contains(title)) {
                rawText
            } else {
                rawText.substringAfter(title).trimStart('\n', '\r')
            }
        } catch (e: Exception) {
            null
        }
    }
}
