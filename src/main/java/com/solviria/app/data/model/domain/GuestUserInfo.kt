package com.solviria.app.data.model.domain

/**
 * 游客用户信息
 *
 * @property deviceId 设备ID
 * @property readerId 阅读者ID
 * @property maxCloneVoice 可克隆音色数量
 */
data class GuestUserInfo(
    val deviceId: String,
    val readerId: String,
    val maxCloneVoice: Int? = null
)
