package com.solviria.app.reader.data.multirole.model

/**
 * 设为默认语音后的回执。
 */
data class MultiRoleSelectionUpdateResult(
    val contentResourceId: String,
    val selectedType: MultiRolePlanType,
    val selectedId: String,
    val updatedAt: Long
)
