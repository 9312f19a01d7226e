/*
 * Wraps one non-null noteId string, the only field it carries.
 */
package com.solviria.app.data.model.dto.response.note

data class CombineNoteDTO(
    val noteId: String
)
