/*
 * Holds today's reading statistics; every field defaults to zero when absent.
 */
package com.solviria.app.data.model.dto.response

data class TodayReadingStatDTO(
    val targetReadingTime: Int = 0,   // 目标阅读时长
    val readingTime: Int = 0,          // 已读时长
    val reachedDays: Int = 0           // 达标天数
)
