/*
 * Holds one saved bookmark: its id, the book and format it belongs to, a chapter label, and
 * optional location and excerpt fields that default to null.
 */
package com.solviria.app.reader.model.bookmark

/**
 * clientOperationTime defaults to 0 and syncState to SYNCED, so a bookmark built without them is
 * marked synced rather than pending.
 */
data class ReaderBookmark(
    val id: String,
    val bookId: String,
    val bookType: ReaderBookmarkType,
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
    val clientOperationTime: Long = 0L,
    val syncState: ReaderBookmarkSyncState = ReaderBookmarkSyncState.SYNCED
)
