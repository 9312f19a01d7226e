package com.solviria.app.reader.data.multirole.model

/**
 * 书籍在当前内容资源下的多角色语音计划集合。
 */
data class MultiRoleVoicePlans(
    val bookId: String,
    val contentResourceId: String?,
    val selected: MultiRoleSelected?,
    val smartPlan: MultiRoleVoicePlanSummary?,
    val customPlans: List<MultiRoleVoicePlanSummary>?,
)
