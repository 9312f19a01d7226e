/*
 * Create-plan body: bindings for one content resource, with an optional planName.
 */
package com.solviria.app.reader.data.multirole.network.request

data class MultiRoleCreatePlanRequest(
    val contentResourceId: String,
    val planName: String? = null,
    val bindings: List<MultiRoleBindingDTO>
)
