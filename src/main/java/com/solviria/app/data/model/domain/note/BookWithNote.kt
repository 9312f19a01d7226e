/*
 * Immutable value holding one book's cover, title, status and counts of its notes and underlines.
 */
package com.solviria.app.data.model.domain.note

import com.solviria.app.data.model.enums.BookStatus

data class BookWithNote(
    val bookId: String,
    val cover: String,
    val title: String,
    val totalCount: Int,
    val noteCount: Int,
    val underlineCount: Int,
    val status: BookStatus,
)
