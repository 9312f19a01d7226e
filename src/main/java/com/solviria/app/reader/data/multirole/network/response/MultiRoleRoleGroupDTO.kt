package com.solviria.app.reader.data.multirole.network.response

/**
 * Groups role items under one groupType; items defaults to null, not an empty list.
 */
data class MultiRoleRoleGroupDTO(
    val groupType: String,
    val items: List<MultiRoleRoleItemDTO>? = null
)
