/*
 * Carries the same book, chapter, location and excerpt fields as ReaderBookmark, but has no id,
 * operation time or sync state.
 */
package com.solviria.app.reader.model.bookmark

/**
 * Only bookId, bookType and chapter are required; every location and excerpt field may be left
 * null.
 */
data class ReaderBookmarkDraft(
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
    val contentAfter: String? = null
)
