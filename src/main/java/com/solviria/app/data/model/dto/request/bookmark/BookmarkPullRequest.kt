package com.solviria.app.data.model.dto.request.bookmark

/** 拉取书签请求 */
data class BookmarkPullRequest(
    val bookId: String,
    val bookType: String,
    val dataType: String,
    val lastSyncId: String,
    val size: Int,
)
