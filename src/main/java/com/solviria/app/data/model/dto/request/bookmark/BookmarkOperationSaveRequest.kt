/*
 * One operation on a book, with a Long client time and its data as a single string.
 */
package com.solviria.app.data.model.dto.request.bookmark

data class BookmarkOperationSaveRequest(
    val bookId: String,
    val bookType: String,
    val dataType: String,
    val operation: String,
    val clientOperationTime: Long,
    val data: String
)
