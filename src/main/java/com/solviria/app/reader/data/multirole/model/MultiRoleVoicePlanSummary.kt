package com.solviria.app.reader.data.multirole.model

/**
 * 多角色 Plan 摘要。
 */
data class MultiRoleVoicePlanSummary(
    val planType: MultiRolePlanType,
    val planId: String,
    val name: String,
    val previewScripts: List<MultiRolePreviewScript> = emptyList(),
    val sortOrder: Int = 0,
)
