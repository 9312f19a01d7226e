/*
 * Carries a plan's id and name, both required and non-null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRolePlanMutationDTO(
    val planId: String,
    val planName: String
)
