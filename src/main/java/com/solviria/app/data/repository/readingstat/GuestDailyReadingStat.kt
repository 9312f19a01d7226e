/*
 * Holds one date's reading time and target, book strings, and question and note counts.
 */
package com.solviria.app.data.repository.readingstat

data class GuestDailyReadingStat(
    val date: String,
    val readingTime: Int,
    val targetReadingTime: Int,
    val readingBooks: String,
    val finishedBooks: String,
    val questions: Int,
    val notes: Int
)
