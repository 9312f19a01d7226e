/*
 * Declares per-book chapter access keyed by book URL: a chapter count, one chapter by index that
 * may be null, or a list for an index range.
 */
package app.reader.engine

import com.solviria.reader.nativ.legado.data.entities.BookChapter

interface BookChapterRepository {
    /**
     * 章节数量
     */
    fun getChapterCount(bookUrl: String): Int

    /**
     * 获取章节数据
     */
    fun getChapter(bookUrl: String, index: Int): BookChapter?

    /**
     * 批量获取章节
     */
    fun getChapters(bookUrl: String, startIndex: Int, endIndex: Int): List<BookChapter>
}
