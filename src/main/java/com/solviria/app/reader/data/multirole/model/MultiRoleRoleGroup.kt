package com.solviria.app.reader.data.multirole.model

/**
 * Grouped role items.
 */
data class MultiRoleRoleGroup(
    val groupType: MultiRoleGroupType,
    val items: List<MultiRoleRoleItem> = emptyList(),
)
