/*
 * Models one note record in which only noteId is non-null.
 */
package com.solviria.app.data.model.dto.response.note

import com.squareup.moshi.Json

/**
 * Moshi reads JSON keys id and position into noteId and completeCfi.
 */
data class NoteDTO(
    @Json(name = "id") val noteId: String,
    val bookId: String?,
    @Json(name = "position") val completeCfi: String?,
    val originalText: String?,
    val chapter: String?,
    val type: Int?,
    val note: String? = null,
    val status: Int?,
    val createdAt: Long?,
    val updatedAt: Long?,
)
