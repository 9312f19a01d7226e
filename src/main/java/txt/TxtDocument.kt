package txt

import app.book.Chapter
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError

/** An opened TXT book: its metadata, its chapters in reading order, and the text of each chapter. */
interface TxtDocument {
    val identifier: String
    val title: String?
    val author: String?
    val description: String?
    /** Publication time in ms; 0 when unknown. */
    val publishedDate: Long
    val language: String?
    val chapterCount: Int
    val chapters: List<Chapter>

    /** Characters of the whole book, summed over the chapters. */
    val wordCount: Long get() = chapters.sumOf { (it.wordCount ?: 0).toLong() }

    /** The plain text of the chapter at [readingOrderIndex]. */
    suspend fun extractChapterText(readingOrderIndex: Int): Try<String, ReadError>
}
