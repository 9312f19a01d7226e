package com.solviria.app.data.repository.readingstat

/**
 * Holds one month's reading time and target, book strings, question and note counts, plus
 * reachedDays.
 */
data class GuestMonthlyReadingStat(
    val month: String,
    val readingTime: Int,
    val targetReadingTime: Int,
    val readingBooks: String,
    val finishedBooks: String,
    val questions: Int,
    val notes: Int,
    val reachedDays: Int
)
