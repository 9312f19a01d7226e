/*
 * Result of deleting a plan, with two flags; selected defaults to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleDeletePlanDTO(
    val deleted: Boolean,
    val fallbackToSmart: Boolean,
    val selected: MultiRoleSelectedDTO? = null
)
