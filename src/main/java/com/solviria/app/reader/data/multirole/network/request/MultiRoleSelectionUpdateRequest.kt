package com.solviria.app.reader.data.multirole.network.request

/**
 * 选择某个计划为当前激活计划
 * 请求体字段：
 * - contentResourceId：必填，内容资源 ID。
 * - selectedType：必填，所选计划的类型。
 * - selectedId：必填，所选计划的 planId。
 */
data class MultiRoleSelectionUpdateRequest(
    val contentResourceId: String,
    val selectedType: String,
    val selectedId: String,
)
