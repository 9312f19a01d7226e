/*
 * Targets one plan by content and plan id; planName and bindings default to null.
 */
package com.solviria.app.reader.data.multirole.network.request

data class MultiRoleUpdatePlanRequest(
    val contentResourceId: String,
    val planId: String,
    val planName: String? = null,
    val bindings: List<MultiRoleBindingDTO>? = null
)
