package model

/**
 * A TXT book as the Legado TXT engine keeps it: the file it was parsed from (path, md5, size and
 * time, used to tell whether the cached chapters still fit), how it was decoded and split
 * (charset, TOC rule), its counts and language, and the reader's place in it.
 */
data class Book(
    var id: Long = -1L,
    val path: String,
    val name: String? = null,
    val md5: String = "",
    val lastModified: Long = 0L,
    val length: Long = 0L,
    val charsetName: String? = null,
    val chapterCount: Int = 0,
    val wordCount: Long? = null,
    val tocRule: String? = null,
    val language: String? = null,
    val author: String? = null,
    val publishedDate: Long? = null,
    /** Where the text comes from; picks the content processor. Local files have none. */
    val source: String? = null,
    var durChapterIndex: Int = 0,
    var durChapterPos: Int = 0,
) {
    /** The stored name; none for a plain file (the copy is named by its md5, so the importer keeps the picked file's name). */
    val title: String? get() = name?.takeIf { it.isNotBlank() }
}
