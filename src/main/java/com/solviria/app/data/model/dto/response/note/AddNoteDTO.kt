/*
 * Holds the single required noteId string of a note response.
 */
package com.solviria.app.data.model.dto.response.note

data class AddNoteDTO(
    val noteId: String
)
