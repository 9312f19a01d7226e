package com.solviria.app.data.model.domain.bookmark

/**
 * Bookmark 领域模型
 */
data class Bookmark(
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
    val clientOperationTime: Long = 0,
    val syncState: BookmarkSyncState = BookmarkSyncState.SYNCED
)
