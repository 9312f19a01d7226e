package com.solviria.app.reader.data.multirole.model

/**
 * Result payload after deleting a multi-role plan.
 */
data class MultiRoleDeletePlanResult(
    val deleted: Boolean,
    val fallbackToSmart: Boolean,
    val selected: MultiRoleSelected?,
)
