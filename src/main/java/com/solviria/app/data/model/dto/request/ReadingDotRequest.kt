/*
 * Reading-dot request whose only field is the book ID.
 */
package com.solviria.app.data.model.dto.request

data class ReadingDotRequest(
    val bookId: String
)
