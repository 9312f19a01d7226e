package app.book

/**
 * id is a var defaulting to -1; changing it changes equals() and hashCode().
 */
data class Book2(
    var id: Long = -1,
    val filePath: String,
    val title: String?,
    val fileMd5: String,
    val lastModified: Long = 0,
    val length: Long = 0,
    val charset: String? = null,
    val totalChapterNum: Int = 0,
    val totalWordCount: Long? = null,
    val tocRule: String? = null,
    val language: String? = null,
) {
    // Declared outside the constructor, so copy(), equals() and hashCode() ignore it.
    var readProgress: Int = 0

    // Declared outside the constructor, so copy(), equals() and hashCode() ignore it.
    var readOffset: Int = 0

    /**
     * Prints only constructor properties, so readProgress and readOffset never appear in the
     * output.
     */
    override fun toString(): String =
        "Book(id=$id, filePath=$filePath, title=$title, fileMd5=$fileMd5, lastModified=$lastModified, " +
            "length=$length, charset=$charset, totalChapterNum=$totalChapterNum, " +
            "totalWordCount=$totalWordCount, tocRule=$tocRule, language=$language)"

    companion object
}
