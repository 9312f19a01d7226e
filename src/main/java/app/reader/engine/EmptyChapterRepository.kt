/*
 * Chapter repository that reports zero chapters, null for any index and an empty list for any
 * range, whatever the book URL.
 */
package app.reader.engine

import com.solviria.reader.nativ.legado.data.entities.BookChapter

object EmptyChapterRepository : BookChapterRepository {
    override fun getChapterCount(bookUrl: String): Int = 0
    override fun getChapter(bookUrl: String, index: Int): BookChapter? = null
    override fun getChapters(bookUrl: String, startIndex: Int, endIndex: Int): List<BookChapter> = emptyList()
}
