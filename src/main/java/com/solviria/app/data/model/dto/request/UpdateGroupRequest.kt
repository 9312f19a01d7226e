/*
 * Pairs a new group name with an integer group id.
 */
package com.solviria.app.data.model.dto.request

data class UpdateGroupRequest(
    val name: String,
    val groupId: Int
)
