/*
 * Carries a selection as a nullable type and id, with an untyped updatedAt that defaults to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleSelectedDTO(
    val selectedType: String?,
    val selectedId: String?,
    val updatedAt: Any? = null,
)
