package com.solviria.data.db.entity

/**
 * This class is a database row for a single bookmark.
 *
 * epub:
 * 1) Absolute position in the book/chapter: chapterCfiPath
 * 2) Relational position: cfi
 * 3) Wildcard locator (It does not depend on style, screen size or DOM structure): charIndex
 * 4) Wildcard locator in relation to the chapter: chapterIndex, charOffsetInChapter
 * 5) Information for searching: length
 * 6) For content verification: content
 * 7) For verification with context: contentBefore, contentAfter
 *
 * pdf:
 * 1) Absolute position in the document: page
 */
data class BookmarkEntity(
    val id: String,
    val bookId: String,
    val bookType: String,
    val chapter: String,
    val cfi: String? = null,
    val chapterCfiPath: String? = null,
    val page: Int? = null,
    val charIndex: Int? = null,
    val chapterIndex: Int? = null,
    val charOffsetInChapter: Int? = null,
    val length: Int? = null,
    val content: String? = null,
    val contentBefore: String? = null,
    val contentAfter: String? = null,
    val clientOperationTime: Long,
    val syncState: Int,
) {
    /**
     * Column names for this table are kept here as constants so that queries and table creation
     * spell them the same way. The entity carries no Room annotations, so nothing checks that
     * these names match the property names; a rename on either side must be made on both by hand.
     */
    companion object {
        /**
         * Every nullable property maps to a nullable column, because epub bookmarks leave page
         * null and pdf bookmarks leave the epub locators null.
         */
        const val TABLE_NAME = "bookmarks"
        const val COLUMN_ID = "id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_BOOK_TYPE = "book_type"
        const val COLUMN_CHAPTER = "chapter"
        const val COLUMN_CFI = "cfi"
        const val COLUMN_CHAPTER_CFI_PATH = "chapter_cfi_path"
        const val COLUMN_PAGE = "page"
        const val COLUMN_CHAR_INDEX = "char_index"
        const val COLUMN_CHAPTER_INDEX = "chapter_index"
        const val COLUMN_CHAR_OFFSET_IN_CHAPTER = "char_offset_in_chapter"
        const val COLUMN_LENGTH = "length"
        const val COLUMN_CONTENT = "content"
        const val COLUMN_CONTENT_BEFORE = "content_before"
        const val COLUMN_CONTENT_AFTER = "content_after"
        const val COLUMN_CLIENT_OPERATION_TIME = "client_operation_time"
        const val COLUMN_SYNC_STATE = "sync_state"
    }
}
