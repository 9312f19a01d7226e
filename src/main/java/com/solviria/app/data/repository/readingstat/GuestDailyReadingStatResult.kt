package com.solviria.app.data.repository.readingstat

/**
 * Pairs the current reading target with a list of per-date stats.
 */
data class GuestDailyReadingStatResult(
    val currentReadingTarget: Int,
    val list: List<GuestDailyReadingStat>
)
