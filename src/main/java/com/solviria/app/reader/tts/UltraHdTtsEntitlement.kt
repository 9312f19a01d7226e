package com.solviria.app.reader.tts

/**
 * 超高清语音权限快照。
 *
 * @param valid 当前语音资源包是否已满足鉴权要求。
 * @param expiresAt 鉴权有效期结束时间，可为 null。
 */
data class UltraHdTtsEntitlement(
    val valid: Boolean,
    val expiresAt: Long?,
)
