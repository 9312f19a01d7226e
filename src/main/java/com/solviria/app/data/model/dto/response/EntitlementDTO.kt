/*
 * One entitlement record: every field except the code is nullable.
 */
package com.solviria.app.data.model.dto.response

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class EntitlementDTO(
    val entitlementCode: String,         // 权益码
    val entitlementType: Int?,            // 权益类型
    @Json(name = "activatedAt") val activateAt: Long?,           // 激活时间
    val expiresAt: Long?,                // 过期时间
    val usedCount: Int?,                 // 已使用次数
    val limitType: Int?,                 // 次数限制类型
    val limitValue: Int?,               // 次数限制值
    val valid: Boolean?              // 是否有效
)
