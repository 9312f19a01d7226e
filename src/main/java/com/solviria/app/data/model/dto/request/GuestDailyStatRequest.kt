package com.solviria.app.data.model.dto.request

/** 游客合并统计 - 单一日统计项 */
data class GuestDailyStatRequest(
    val day: String,
    val readingTime: Int,
    val targetReadingTime: Int,
    val readingBooks: String,
    val finishedBooks: String,
    val questions: String,
    val notes: String
)
