package com.solviria.app.data.model.dto.request

/** 离线统计 - 单本书统计项 */
data class OfflineReadingDotRequest(
    val startTime: Long,
    val endTime: Long,
    val bookId: String
)
