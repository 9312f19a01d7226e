/*
 * Immutable record of one annotation on a book, with its text position, content, status and sync
 * flag.
 */
package com.solviria.app.data.model.domain.note

import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType

/**
 * createdAt and updatedAt default to 0, and note and locatorJson default to null, when not
 * supplied.
 */
data class Note(
    val id: String,
    val noteIdFromServer: String,
    val bookId: String,
    val completeCfi: String,
    val originalText: String,
    val chapter: String?,
    val type: NoteType,
    val note: String? = null,
    val status: NoteStatus,
    val synced: Boolean,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val locatorJson: String? = null,
)
