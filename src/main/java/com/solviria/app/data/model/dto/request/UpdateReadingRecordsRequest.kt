/*
 * Holds a book id, progress and position as strings, and a Long last-read time.
 */
package com.solviria.app.data.model.dto.request

data class UpdateReadingRecordsRequest(
    val bookId: String,
    val progress: String,
    val currentPosition: String,
    val lastReadAt: Long
)
