package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

/**
 * 多角色配置页面的解析后方案来源。
 */
data class MultiRoleDialogueConfigResolvedPlanSource(
    val planType: MultiRolePlanType,
    val planId: String?,
    val planName: String?
)
