/*
 * Reports a selection change; every field is nullable, but none has a default, so all must be
 * passed.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleSelectionUpdateDTO(
    val contentResourceId: Any?,
    val selectedType: String?,
    val selectedId: String?,
    val updatedAt: Any?,
)
