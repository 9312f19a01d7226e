package com.solviria.app.reader.data.multirole.model

/**
 * Result of a plan mutation.
 */
data class MultiRolePlanMutationResult(
    val planId: String,
    val planName: String,
)
