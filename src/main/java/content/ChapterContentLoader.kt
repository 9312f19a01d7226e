package content

import app.book.Chapter
import data.TxtBookData

/** Reads one chapter's text out of an opened TXT book. */
interface ChapterContentLoader {
    /** With [removeTitle] the chapter's own title line is left out of the text. */
    fun getContent(data: TxtBookData, chapter: Chapter, removeTitle: Boolean): String
}
