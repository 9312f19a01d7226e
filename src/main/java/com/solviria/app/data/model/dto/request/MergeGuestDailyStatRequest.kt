package com.solviria.app.data.model.dto.request

/** 游客合并统计请求 */
data class MergeGuestDailyStatRequest(
    val startDay: String,
    val endDay: String,
    val targetReadingTime: Int,
    val targetReadingTimeUpdatedAt: Long?,
    val useStatisticFunTime: Long,
    val dailyStats: List<GuestDailyStatRequest>
)
