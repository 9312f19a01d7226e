/*
 * Maps each PlatformType to a LoginType; the when covers all three constants, so it has no else
 * branch.
 */
@file:JvmName("PlatformTypeKt")

package com.solviria.app.data.model.enums

/**
 * PlatformType 转 LoginType 扩展函数
 */
fun PlatformType.toLoginType(): LoginType = when (this) {
    PlatformType.FIREBASE_UNIFIED -> LoginType.GOOGLE
    PlatformType.WECHAT -> LoginType.WECHAT
    PlatformType.EMAIL -> LoginType.EMAIL
}
