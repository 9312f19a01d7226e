/*
 * Holds one chapter's metadata: byte and character offsets into the book text, plus nested
 * children, parentId and level to describe its place in a hierarchy of chapters.
 */
package app.book

/**
 * representing the single chapter of a book.
 */
data class Chapter(
    val id: Long = 0,
    var title: String = "",

    var beforeTitleContent: String = "",
    var isPreface: Boolean = false,
    var isGeneratedWithoutPattern: Boolean = false,

    val bookId: Long = -1L,
    var chapterIndex: Int = 0,

    var wordCount: Int? = null,

    var chapterByteStartOffsetInBook: Long? = null,
    var chapterByteEndOffsetInBook: Long? = null,
    var chapterCharStartOffsetInBook: Long? = null,
    var chapterCharEndOffsetInBook: Long? = null,

    val children: List<Chapter> = arrayListOf(),

    val parentId: Long? = null,

    val level: Int = 0,
) {
    /**
     * Prints every constructor property, including children, so nested chapters appear recursively
     * inside the parent's output.
     */
    override fun toString(): String =
        "BookChapter(id=$id, title=$title, beforeTitleContent=$beforeTitleContent, isPreface=$isPreface, " +
            "isGeneratedWithoutPattern=$isGeneratedWithoutPattern, bookId=$bookId, chapterIndex=$chapterIndex, " +
            "wordCount=$wordCount, chapterByteStartOffsetInBook=$chapterByteStartOffsetInBook, " +
            "chapterByteEndOffsetInBook=$chapterByteEndOffsetInBook, " +
            "chapterCharStartOffsetInBook=$chapterCharStartOffsetInBook, " +
            "chapterCharEndOffsetInBook=$chapterCharEndOffsetInBook, children=$children, " +
            "parentId=$parentId, level=$level)"

    /**
     * Empty, yet it lets extension members be declared on Chapter.Companion.
     */
    companion object
}
