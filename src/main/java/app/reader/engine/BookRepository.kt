package app.reader.engine

/**
 * Where the reading engine keeps a book's reading position between sessions. Every member has a
 * default that stores nothing, so a host without storage (see [EmptyBookRepository]) reopens each
 * book at its start.
 */
interface BookRepository {
    /** Last saved position of [bookUrl] as (chapter index, position in chapter), or null. */
    fun getProgress(bookUrl: String): Pair<Int, Int>? = null

    fun saveProgress(bookUrl: String, chapterIndex: Int, chapterPos: Int) {}
}
