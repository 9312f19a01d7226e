package com.solviria.app.data.model.dto.response.bookmark

/**
 * 书签同步记录
 */
data class BookmarkSyncRecordDTO(
    val syncId: String = "",
    val bookId: String = "",
    val bookType: String = "",
    val dataType: String = "",
    val operation: String = "",
    val dataId: String = "",
    val data: String = "",
    val clientOperationTime: Long = 0
)
