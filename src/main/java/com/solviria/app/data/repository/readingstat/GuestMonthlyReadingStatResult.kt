package com.solviria.app.data.repository.readingstat

/**
 * Pairs the current reading target with a list of per-month stats.
 */
data class GuestMonthlyReadingStatResult(
    val currentReadingTarget: Int,
    val list: List<GuestMonthlyReadingStat>
)
