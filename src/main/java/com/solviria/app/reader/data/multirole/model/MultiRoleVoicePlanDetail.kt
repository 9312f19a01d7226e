package com.solviria.app.reader.data.multirole.model

/**
 * 角色声音详情。
 */
data class MultiRoleVoicePlanDetail(
    val contentResourceId: String,
    val planType: MultiRolePlanType,
    val planId: String,
    val roleGroups: List<MultiRoleRoleGroup> = emptyList()
)
