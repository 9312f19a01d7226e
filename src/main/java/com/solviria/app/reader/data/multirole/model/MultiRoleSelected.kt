package com.solviria.app.reader.data.multirole.model

/**
 * 当前默认采用语音配置。
 */
data class MultiRoleSelected(
    val selectedType: MultiRolePlanType,
    val selectedId: String,
    val updatedAt: Long
)
