/*
 * Holds a visibility flag and an optional url that defaults to null.
 */
package com.solviria.app.data.model.dto.response.user

data class InvitationEntryVisibilityDTO(
    val visible: Boolean,
    val url: String? = null,
)
