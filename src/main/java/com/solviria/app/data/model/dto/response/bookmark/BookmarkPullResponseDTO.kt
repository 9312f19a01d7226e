package com.solviria.app.data.model.dto.response.bookmark

/**
 * 书签同步拉取响应
 */
data class BookmarkPullResponseDTO(
    val isHasMore: Boolean = false,
    val records: List<BookmarkSyncRecordDTO>? = null
)
