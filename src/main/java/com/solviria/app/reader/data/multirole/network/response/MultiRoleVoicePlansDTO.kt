/*
 * Lists the voice plans on offer: an optional selection, an optional smart plan and optional
 * custom plans, each defaulting to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleVoicePlansDTO(
    val contentResourceId: Any?,
    val selected: MultiRoleSelectedDTO? = null,
    val smartPlan: MultiRoleVoicePlanSummaryDTO? = null,
    val customPlans: List<MultiRoleVoicePlanSummaryDTO>? = null,
)
