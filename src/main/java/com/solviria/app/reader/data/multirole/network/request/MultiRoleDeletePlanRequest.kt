/*
 * Delete-plan body naming one plan within one content resource.
 */
package com.solviria.app.reader.data.multirole.network.request

data class MultiRoleDeletePlanRequest(
    val contentResourceId: String,
    val planId: String,
)
