/*
 * Carries one voice plan's type, id, untyped content resource id and its optional role groups,
 * which default to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleVoicePlanDetailDTO(
    val contentResourceId: Any?,
    val planType: String,
    val planId: String,
    val roleGroups: List<MultiRoleRoleGroupDTO>? = null,
)
