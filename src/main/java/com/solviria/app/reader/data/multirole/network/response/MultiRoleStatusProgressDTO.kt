/*
 * Gives parse progress as a phase, a percent and the remaining seconds, each nullable and null by
 * default.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleStatusProgressDTO(
    val phase: String? = null,
    val percent: Int? = null,
    val estimatedRemainingSeconds: Int? = null,
)
