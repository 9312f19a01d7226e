/*
 * Note-edit request: position and original text are required, while note defaults to null.
 */
package com.solviria.app.data.model.dto.request.note

data class EditNoteRequest(
    val position: String,
    val originalText: String,
    val note: String? = null
)
